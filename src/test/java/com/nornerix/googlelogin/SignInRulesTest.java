package com.nornerix.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import playservices.GoogleServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    static final String CLIENT = SignInTest.CLIENT;
    /**
     * The trace tokens that a device with no Credential Manager provider gives before the legacy
     * screen opens.
     */
    static final String NO_PROVIDER =
            "1:GetCredentialProviderConfigurationException 2:GetCredentialProviderConfigurationException";

    @Test
    public void credentialManagerErrorsFallBackToTheLegacyScreenWhoseAnswersEndTheLogin() throws Exception {
        // Passing false registers no provider, so sign-in can only end on the legacy screen.
        Device device = new Device(false, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        ShadowActivity.IntentForResult screen = device.awaitSignInScreen();
        // The result is built from the screen's own intent, so its ID token's aud is the server
        // client ID that the plugin put into the sign-in options.
        Intent account = GoogleServiceStandIn.signInScreenResult(screen.intent, "ana@example.com");
        // A result for another request changes nothing.
        device.activity.getGodot().onActivityResult(1, Activity.RESULT_OK, account);
        assertTrue(device.signals.isEmpty());
        // answerSignInScreen pauses the activity and delivers RESULT_OK because the intent holds
        // an account, which adds "3:pause 3:ok" to the trace.
        device.answerSignInScreen(screen, account);
        List<Object> signal = device.lastSignal();
        // The token is compared with itself here and checked through its decoded payload on the
        // next line.
        assertEquals(List.of("sign_in_success", signal.get(1), "ana@example.com", "Ana"), signal);
        assertEquals(CLIENT, SignInTest.payload(signal.get(1)).getString("aud"));
        assertEquals(NO_PROVIDER + " 3:pause 3:ok", device.plugin.getJejak());

        // Each row holds the screen's answer, the expected code and the expected message. Rows one
        // and three carry no account, so they arrive as RESULT_CANCELED; row two is an account
        // whose ID token is null, delivered as RESULT_OK.
        Object[][] answers = {
            {GoogleServiceStandIn.signInScreenResult(screen.intent, ""), "BATAL", "Dibatalkan"},
            {GoogleServiceStandIn.accountResult("ana@example.com", "Ana", null), "TOKEN_RUSAK", "Token kosong"},
            {new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.DEVELOPER_ERROR)),
                    "GAGAL", "kode 10"},
        };
        for (Object[] answer : answers) {
            device.plugin.signIn(CLIENT);
            device.answerSignInScreen(device.awaitSignInScreen(), (Intent) answer[0]);
            // A new signIn starts a new trace, so each row's expected trace holds no tokens from
            // earlier rows.
            String trace = NO_PROVIDER + " 3:pause 3:" + answer[1];
            assertEquals(List.of("sign_in_failed", answer[1], trace + " | " + answer[2]), device.lastSignal());
            assertEquals(trace, device.plugin.getJejak());
        }
    }

    @Test
    public void aDismissalCancelsOnlyOnceAScreenWasSeen() {
        Device device = new Device(true, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        // The picker stays without focus loss or pause: the dismissal is expected to bring no
        // signal, and since only onGetCredential opens a picker, the open picker afterwards means
        // a new request was made.
        GoogleServiceStandIn.dismiss();
        device.idle(0);
        assertTrue(device.signals.isEmpty());
        assertTrue(GoogleServiceStandIn.isPickerOpen());

        // After a pause the same dismissal ends the attempt with BATAL.
        device.controller.pause();
        GoogleServiceStandIn.dismiss();
        device.idle(0);
        assertEquals(List.of("sign_in_failed", "BATAL",
                "1:GetCredentialCancellationException 2:pause 2:BATAL | Dibatalkan"), device.lastSignal());
    }

    @Test
    public void timersMoveOnWhenThePickerClosesQuietlyOrNeverShows() throws Exception {
        Device device = new Device(true, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        device.controller.windowFocusChanged(false);
        device.idle(1000);
        device.controller.windowFocusChanged(true);
        // Focus returns at 1000 ms; the expectations place the closing between 6000 and 6500 ms
        // after that.
        device.idle(6000);
        assertEquals("1:fokus_pindah", device.plugin.getJejak());
        device.idle(500);
        assertEquals("1:fokus_pindah 1:diam_tertutup", device.plugin.getJejak());
        // Nothing chose or dismissed, so the picker was closed through the request's cancellation
        // signal.
        assertFalse(GoogleServiceStandIn.isPickerOpen());
        ShadowActivity.IntentForResult screen = device.awaitSignInScreen();
        device.answerSignInScreen(screen, GoogleServiceStandIn.signInScreenResult(screen.intent, ""));
        assertEquals("BATAL", device.lastSignal().get(1));

        device.plugin.signIn(CLIENT);
        device.idle(24_500);
        // 24.5 s with no focus change leaves the new attempt's trace empty; by 25 s it holds
        // "1:tidak_tampil".
        assertEquals("", device.plugin.getJejak());
        device.idle(500);
        assertEquals("1:tidak_tampil", device.plugin.getJejak());
        assertTrue(GoogleServiceStandIn.isPickerOpen());
    }

    @Test
    public void aSecondSignInWhileAWayWaitsGoesToTheLegacyWay() throws Exception {
        Device device = new Device(true, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        device.plugin.signIn(CLIENT);
        // The second call is expected to record "1:macet" at once, before the looper runs.
        assertEquals("1:macet", device.plugin.getJejak());
        ShadowActivity.IntentForResult screen = device.awaitSignInScreen();
        assertNotNull(screen);
        // The first request's picker is closed: the user's late pick there changes nothing.
        GoogleServiceStandIn.choose("ana@example.com");
        device.idle(0);
        assertTrue(device.signals.isEmpty());
        device.answerSignInScreen(screen, GoogleServiceStandIn.signInScreenResult(screen.intent, "ana@example.com"));
        assertEquals("sign_in_success", device.lastSignal().get(0));
        assertEquals("1:macet 3:pause 3:ok", device.plugin.getJejak());
    }

    @Test
    public void withNoActivitySignInFailsAndSignOutStillAnswers() {
        Device device = new Device(true);
        // A Godot built on the application context has no activity, and connect appends its
        // signals to the same device list.
        GodotGoogleLogin plugin = device.connect(new Godot(RuntimeEnvironment.getApplication()));
        plugin.signIn(CLIENT);
        // Neither call idles the looper, so both signals are expected to arrive synchronously and
        // in this order.
        plugin.signOut();
        assertEquals(List.of(List.of("sign_in_failed", "NO_ACTIVITY", "Activity belum tersedia"),
                List.of("sign_out_done")), device.signals);
    }
}
