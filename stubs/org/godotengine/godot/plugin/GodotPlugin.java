/*
 * Stand-in for the Godot engine's plugin base class (the engine needs its native part to deliver a
 * signal, so it can't run here): what a plugin calls, with signals handed to what the game
 * connected through its Godot.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Godot getGodot() { return godot; }

    /** The Godot's activity, null when there is none. */
    protected Activity getActivity() { return godot.getActivity(); }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    /** Refuses, as the engine does, a signal the plugin does not declare or another argument count. */
    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) continue;
            if (signal.getParamTypes().length != signalArgs.length) {
                throw new IllegalArgumentException("Signal " + signalName + " takes "
                        + signal.getParamTypes().length + " arguments, not " + signalArgs.length);
            }
            godot.signalEmitted(getPluginName(), signalName, signalArgs);
            return;
        }
        throw new IllegalArgumentException("Signal " + signalName + " is not declared by " + getPluginName());
    }

    public void onMainPause() {}

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {}

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() { return Collections.emptySet(); }
}
