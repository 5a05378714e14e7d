/*
 * Checks that a GodotActivity's Godot, which builds its plugins from the application's meta-data,
 * finds GodotGoogleLogin under that name, and that the plugin declares exactly the three signals
 * the game connects to, with the argument counts and String types the engine checks each emission
 * against.
 */
package com.nornerix.googlelogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {

    @Test
    public void theGamesGodotFindsThePluginThroughTheManifest() {
        GodotActivity activity = Robolectric.buildActivity(GodotActivity.class).setup().get();
        GodotPlugin plugin = activity.getGodot().getPlugin("GodotGoogleLogin");
        assertTrue(plugin instanceof GodotGoogleLogin);

        // Keying by name in a TreeMap lets each signal be looked up whatever order the plugin's
        // set yields; two signals with one name would collapse into one entry and fail the size
        // check.
        Map<String, Class<?>[]> signals = new TreeMap<>();
        for (SignalInfo s : plugin.getPluginSignals()) signals.put(s.getName(), s.getParamTypes());
        assertEquals(3, signals.size());
        assertArrayEquals(new Class<?>[] {String.class, String.class, String.class}, signals.get("sign_in_success"));
        assertArrayEquals(new Class<?>[] {String.class, String.class}, signals.get("sign_in_failed"));
        // sign_out_done must map to an empty array, so it is declared with no arguments rather
        // than left out.
        assertArrayEquals(new Class<?>[0], signals.get("sign_out_done"));
    }
}
