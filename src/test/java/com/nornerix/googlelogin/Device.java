package com.nornerix.googlelogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

import playservices.GoogleServiceStandIn;

/**
 * The host's and the user's part for the tests and the example: a device with Google's stand-in,
 * the game's activity with window focus, the plugin its Godot built, and the signals it emitted.
 */
final class Device {
    final ActivityController<GodotActivity> controller;
    final GodotActivity activity;
    final GodotGoogleLogin plugin;
    /** Each signal as its name followed by its arguments. */
    final List<List<Object>> signals = new ArrayList<>();

    /**
     * Hides Robolectric's framework credential service, which never answers, and, when asked,
     * puts Google's Credential Manager provider on the device with these "email=Name" accounts.
     */
    Device(boolean credentialProvider, String... accounts) {
        ShadowServiceManager.setServiceAvailability("credential", false);
        GoogleServiceStandIn.reset();
        for (String account : accounts) {
            String[] parts = account.split("=", 2);
            GoogleServiceStandIn.addAccount(parts[0], parts[1]);
        }
        Context app = RuntimeEnvironment.getApplication();
        if (credentialProvider) {
            ServiceInfo service = new ServiceInfo();
            service.packageName = app.getPackageName();
            service.name = "GoogleCredentialProvider";
            service.metaData = new Bundle();
            service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY",
                    GoogleServiceStandIn.class.getName());
            shadowOf(app.getPackageManager()).addOrUpdateService(service);
        }
        controller = Robolectric.buildActivity(GodotActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        plugin = connect(activity.getGodot());
    }

    /** Connects to the plugin's three signals, as the game does, and returns the plugin. */
    GodotGoogleLogin connect(Godot godot) {
        for (String name : new String[] {"sign_in_success", "sign_in_failed", "sign_out_done"}) {
            godot.connect("GodotGoogleLogin", name, args -> {
                List<Object> signal = new ArrayList<>(List.of(name));
                signal.addAll(Arrays.asList(args));
                signals.add(signal);
            });
        }
        return (GodotGoogleLogin) godot.getPlugin("GodotGoogleLogin");
    }

    List<Object> lastSignal() { return signals.isEmpty() ? null : signals.get(signals.size() - 1); }

    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The user answers the open picker after it has held the focus for a second (null: dismisses). */
    void answerPicker(String email) {
        controller.windowFocusChanged(false);
        idle(1000);
        if (email == null) GoogleServiceStandIn.dismiss(); else GoogleServiceStandIn.choose(email);
        controller.windowFocusChanged(true);
        idle(0);
    }

    /**
     * Waits, for a bounded real time, for the legacy sign-in screen that the plugin starts once
     * Google's sign-out answers on its own thread; null when none is started.
     */
    ShadowActivity.IntentForResult awaitSignInScreen() throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 500; i++) {
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
            idle(0);
        }
        return null;
    }

    /** The game's activity pauses behind the screen, which returns this result. */
    void answerSignInScreen(ShadowActivity.IntentForResult screen, Intent result) {
        controller.pause();
        shadowOf(activity).receiveResult(screen.intent,
                result.hasExtra("googleSignInAccount") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        controller.resume();
        idle(0);
    }
}
