/*
 * Stand-in for the Godot game's activity (the engine can't run here): makes its Godot in onCreate
 * and hands pause and activity results on to it.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
    }

    public Godot getGodot() { return godot; }

    @Override
    protected void onPause() {
        super.onPause();
        godot.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        godot.onActivityResult(requestCode, resultCode, data);
    }
}
