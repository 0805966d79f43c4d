/*
 * Keeps five metronome values (accent, key turn angle, tempo, working flag and pendulum incline)
 * in a private preferences file and caches them in fields. The constructor reads all five once.
 * The getters return only the cached fields, and each setter updates its field and writes the
 * preference only when the value changed. The same change-check-then-apply pattern repeats for
 * every setter, so adding a value means a field, a key, a default in the constructor and a
 * matching setter.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helps to store/read metronome description from persisting storage.
 */
public class MetronomeDescription {

    public final SharedPreferences preferences;

    public int accent;

    public float keyTurnAngle;

    public float tempo;

    public boolean working;

    public boolean pendulumInclined;

    public MetronomeDescription(Context context) {
        // The file name is distinct from the one used for look settings, so the two sets of keys
        // never collide.
        preferences = context.getSharedPreferences("metronome_preferences", Context.MODE_PRIVATE);
        tempo = preferences.getFloat("tempo", 0);
        // An accent that was never stored reads as -1, while tempo and angle fall back to 0 and
        // both flags to false.
        accent = preferences.getInt("accent", -1);
        keyTurnAngle = preferences.getFloat("key_turn_angle", 0);
        working = preferences.getBoolean("working", false);
        pendulumInclined = preferences.getBoolean("pendulum_inclined", false);
    }

    public int getAccent() {
        return accent;
    }

    public float getKeyTurnAngle() {
        return keyTurnAngle;
    }

    public float getTempo() {
        return tempo;
    }

    public boolean isPendulumInclined() {
        return pendulumInclined;
    }

    public boolean isWorking() {
        return working;
    }

    public void setAccent(int accent) {
        // Equal values skip the write entirely; for the float setters a NaN compares unequal to
        // itself, so it is written on every call.
        if (accent != this.accent) {
            this.accent = accent;
            String key = "accent";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, accent);
            // apply() queues the write in the background, and the field was set first, so getters
            // see the new value at once.
            editor.apply();
        }
    }

    public void setKeyTurnAngle(float angle) {
        if (angle != keyTurnAngle) {
            keyTurnAngle = angle;
            String key = "key_turn_angle";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, angle);
            editor.apply();
        }
    }

    public void setPendulumInclined(boolean pendulumInclined) {
        if (pendulumInclined != this.pendulumInclined) {
            this.pendulumInclined = pendulumInclined;
            String key = "pendulum_inclined";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, pendulumInclined);
            editor.apply();
        }
    }

    public void setTempo(float tempo) {
        if (tempo != this.tempo) {
            this.tempo = tempo;
            String key = "tempo";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, tempo);
            editor.apply();
        }
    }

    public void setWorking(boolean working) {
        if (working != this.working) {
            this.working = working;
            String key = "working";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, working);
            editor.apply();
        }
    }
}
