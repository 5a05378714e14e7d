/*
 * Stand-in for the Godot engine's side of one activity (the engine needs its native part and a
 * renderer, so it can't run here): builds the plugins that the application's meta-data names, lets
 * the game find one by name and connect to its signals, and hands the activity's events on.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<Object[]>>> listeners = new HashMap<>();

    /**
     * Builds each plugin from the application meta-data named PLUGIN_PREFIX + name, whose value is
     * the class, through its (Godot) constructor. An activity context is this Godot's activity;
     * any other leaves it without one.
     */
    public Godot(Context context) {
        activity = context instanceof Activity ? (Activity) context : null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta == null) return;
            for (String key : meta.keySet()) {
                if (!key.startsWith(PLUGIN_PREFIX)) continue;
                GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                plugins.put(plugin.getPluginName(), plugin);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot build the Godot plugins", e);
        }
    }

    public Activity getActivity() { return activity; }

    /** The plugin registered under this name, as the game's Engine.get_singleton finds it; else null. */
    public GodotPlugin getPlugin(String name) { return plugins.get(name); }

    /** The game connects to a plugin's signal; the listener gets the signal's arguments. */
    public void connect(String pluginName, String signalName, Consumer<Object[]> listener) {
        listeners.computeIfAbsent(pluginName + "." + signalName, k -> new ArrayList<>()).add(listener);
    }

    /** Called by GodotPlugin.emitSignal once the signal is checked. */
    public void signalEmitted(String pluginName, String signalName, Object[] args) {
        for (Consumer<Object[]> listener : listeners.getOrDefault(pluginName + "." + signalName, List.of())) {
            listener.accept(args);
        }
    }

    /** There is no renderer here, so the action runs at once. */
    public void runOnRenderThread(Runnable action) { action.run(); }

    public void onPause() {
        for (GodotPlugin plugin : plugins.values()) plugin.onMainPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (GodotPlugin plugin : plugins.values()) plugin.onMainActivityResult(requestCode, resultCode, data);
    }
}
