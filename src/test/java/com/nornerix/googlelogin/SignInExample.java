package com.nornerix.googlelogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import playservices.GoogleServiceStandIn;

/**
 * Starts the plugin as a game would, on a device played by Google's stand-in (see the README for
 * the command). Inputs as -D properties: clientId, accounts ("email=Name,..."), choose (the
 * account the user picks; empty: the user dismisses) and credentialManager (false: a phone with no
 * Credential Manager provider). Not run by the default test command.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void run() throws Exception {
        String clientId = System.getProperty("clientId", "");
        String accounts = System.getProperty("accounts", "");
        String choose = System.getProperty("choose", "");
        boolean credentialManager = Boolean.parseBoolean(System.getProperty("credentialManager", "true"));

        Device device = new Device(credentialManager, accounts.isEmpty() ? new String[0] : accounts.split(","));
        device.plugin.signIn(clientId);
        // The user's part: the picker, or else the legacy sign-in screen, until a sign-in signal comes.
        for (int step = 0; step < 120 && device.signals.isEmpty(); step++) {
            device.idle(500);
            if (GoogleServiceStandIn.isPickerOpen()) {
                device.answerPicker(choose.isEmpty() ? null : choose);
                continue;
            }
            ShadowActivity.IntentForResult screen = device.awaitSignInScreen();
            if (screen != null) device.answerSignInScreen(screen, GoogleServiceStandIn.signInScreenResult(screen.intent, choose));
        }
        for (Object signal : device.signals) System.out.println("signal " + signal);
        System.out.println("getJejak() = " + device.plugin.getJejak());
        device.signals.clear();
        device.plugin.signOut();
        device.idle(0);
        for (Object signal : device.signals) System.out.println("signal " + signal);
    }
}
