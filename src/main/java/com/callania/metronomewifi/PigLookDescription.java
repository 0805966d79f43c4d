/*
 * Keeps two view angles in memory and mirrors them in a private SharedPreferences file, so a new
 * instance reloads the values last set, defaulting to 0.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

public class PigLookDescription {
    public final SharedPreferences preferences;
    public float turnAngle;
    public float inclineAngle;

    public PigLookDescription(Context context) {
        preferences = context.getSharedPreferences("pig_look_preferences", Context.MODE_PRIVATE);
        turnAngle = preferences.getFloat("turn_angle", 0f);
        inclineAngle = preferences.getFloat("incline_angle", 0f);
    }

    public float getInclineAngle() {
        return inclineAngle;
    }

    public float getTurnAngle() {
        return turnAngle;
    }

    /**
     * Writes only when the value changes, and apply() saves asynchronously; NaN never equals
     * itself, so setting NaN writes every time.
     */
    public void setInclineAngle(float inclineAngle) {
        if (inclineAngle != this.inclineAngle) {
            this.inclineAngle = inclineAngle;
            preferences.edit().putFloat("incline_angle", inclineAngle).apply();
        }
    }

    public void setTurnAngle(float turnAngle) {
        if (turnAngle != this.turnAngle) {
            this.turnAngle = turnAngle;
            preferences.edit().putFloat("turn_angle", turnAngle).apply();
        }
    }
}
