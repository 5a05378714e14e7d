package com.nornerix.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playservices.GoogleServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Shared with SignInRulesTest, which checks the same value as the token's aud.
     */
    static final String CLIENT = "123-web.apps.googleusercontent.com";

    /** The ID token's payload, which the stand-in made for the client ID it was given. */
    static JSONObject payload(Object token) throws Exception {
        String part = token.toString().split("\\.")[1];
        return new JSONObject(new String(Base64.decode(part, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void theFirstWayGivesTheChosenAccountsTokenEmailAndName() throws Exception {
        // Two accounts, with the second chosen, so the test shows the pick and not the first
        // account decides the result.
        Device device = new Device(true, "ana@example.com=Ana", "budi@example.com=Budi");
        device.plugin.signIn(CLIENT);
        assertTrue(GoogleServiceStandIn.isPickerOpen());
        device.answerPicker("budi@example.com");

        List<Object> signal = device.lastSignal();
        assertEquals(List.of("sign_in_success", signal.get(1), "budi@example.com", "Budi"), signal);
        JSONObject payload = payload(signal.get(1));
        assertEquals(CLIENT, payload.getString("aud"));
        assertEquals("budi@example.com", payload.getString("email"));
        assertEquals("budi@example.com", GoogleServiceStandIn.signedInAccount());
    }

    @Test
    public void signOutSignsTheAccountOut() throws Exception {
        Device device = new Device(true, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        device.answerPicker("ana@example.com");

        device.plugin.signOut();
        // sign_out_done is expected only after the looper has run.
        device.idle(0);
        assertEquals(List.of("sign_out_done"), device.lastSignal());
        assertNull(GoogleServiceStandIn.signedInAccount());
    }

    @Test
    public void theTraceIsTheLastFinishedAttempts() throws Exception {
        Device device = new Device(true, "ana@example.com=Ana");
        device.plugin.signIn(CLIENT);
        // The dismissal comes after a second of focus loss, so unlike a dismissal with focus kept
        // it ends the attempt with BATAL.
        device.answerPicker(null);
        assertEquals(List.of("sign_in_failed", "BATAL", "1:fokus_pindah 1:BATAL | Dibatalkan"), device.lastSignal());
        assertEquals("1:fokus_pindah 1:BATAL", device.plugin.getJejak());

        device.plugin.signIn(CLIENT);
        device.answerPicker("ana@example.com");
        assertEquals("sign_in_success", device.lastSignal().get(0));
        // The first attempt's "1:BATAL" is gone and the new trace again starts at "1:".
        assertEquals("1:fokus_pindah 1:ok", device.plugin.getJejak());
    }
}
