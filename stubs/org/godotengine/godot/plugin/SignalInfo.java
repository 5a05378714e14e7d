/*
 * Stand-in for the Godot engine's signal description (the engine itself can't run here): a signal's
 * name and the types of its arguments.
 */
package org.godotengine.godot.plugin;

public final class SignalInfo {
    private final String name;
    private final Class<?>[] paramTypes;

    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() { return name; }

    public Class<?>[] getParamTypes() { return paramTypes; }
}
