/*
 * Persists how the metronome model is oriented, scaled and placed, and which action each slide
 * direction triggers, in its own preferences file. The constructor loads every value once into
 * fields, turning the two stored action names back into enum constants. Getters read those cached
 * fields; each setter compares with the cached value and, only on a change, updates the field and
 * writes the single key with apply(), so storage and fields stay in step as long as all changes go
 * through the setters.
 */
package com.callania.metronomewifi;

import android.content.Context;
import android.content.SharedPreferences;

import com.callania.metronomewifi.manipulations.Positioner;
import com.callania.metronomewifi.manipulations.Positioner.HorizontalSlideAction;
import com.callania.metronomewifi.manipulations.Positioner.VerticalSlideAction;

/**
 * Helps to store/read metronome look settings from persisting storage.
 */
public class MetronomeLookDescription {

    /**
     * Opened in the constructor; every field below is a cached copy of one key in this file.
     */
    public final SharedPreferences preferences;

    public HorizontalSlideAction horizontalSlideAction;

    public VerticalSlideAction verticalSlideAction;

    public float turnAngle;

    public float inclineAngle;

    public float scale;

    public float positionX;

    public float positionY;

    public float positionZ;

    public Positioner.HorizontalSlideAction getHorizontalSlideAction() {
        return horizontalSlideAction;
    }

    public float getInclineAngle() {
        return inclineAngle;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getPositionZ() {
        return positionZ;
    }

    public float getScale() {
        return scale;
    }

    public float getTurnAngle() {
        return turnAngle;
    }

    public VerticalSlideAction getVerticalSlideAction() {
        return verticalSlideAction;
    }

    public void setHorizontalSlideAction(HorizontalSlideAction action) {
        // Enum constants are compared by identity; the action must be non-null because its
        // toString() is what gets stored.
        if (action != horizontalSlideAction) {
            horizontalSlideAction = action;
            String key = "horizontal_slide_action";
            SharedPreferences.Editor editor = preferences.edit();
            // The constructor turns this string back with valueOf, so the stored text has to match
            // a constant name for the next load to succeed.
            editor.putString(key, action.toString());
            editor.apply();

        }
    }

    public void setInclineAngle(float angle) {
        // Exact float comparison: any difference, however small, triggers a write.
        if (angle != inclineAngle) {
            inclineAngle = angle;
            String key = "incline_angle";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, angle);
            editor.apply();
        }
    }

    public void setPositionX(float positionX) {
        if (positionX != this.positionX) {
            this.positionX = positionX;
            String key = "position_x";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, positionX);
            editor.apply();
        }
    }

    public void setPositionY(float positionY) {
        if (positionY != this.positionY) {
            this.positionY = positionY;
            String key = "position_y";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, positionY);
            editor.apply();
        }
    }

    public void setPositionZ(float positionZ) {
        if (positionZ != this.positionZ) {
            this.positionZ = positionZ;
            String key = "position_z";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, positionZ);
            editor.apply();
        }
    }

    public void setScale(float scale) {
        // Same pattern as the other float setters; the key name must match the one read in the
        // constructor.
        if (scale != this.scale) {
            this.scale = scale;
            String key = "scale";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, scale);
            editor.apply();
        }
    }

    public void setTurnAngle(float angle) {
        if (angle != turnAngle) {
            turnAngle = angle;
            String key = "turn_angle";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(key, angle);
            editor.apply();
        }
    }

    public void setVerticalSlideAction(VerticalSlideAction action) {
        // Mirrors the horizontal setter with its own key.
        if (action != verticalSlideAction) {
            verticalSlideAction = action;
            String key = "vertical_slide_action";
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, action.toString());
            editor.apply();

        }
    }

    public MetronomeLookDescription(Context context) {
        preferences = context.getSharedPreferences("metronome_look_preferences", Context.MODE_PRIVATE);
        // When nothing is stored, horizontal slides default to TURN and vertical slides to MOVE.
        String horizontalSlideName = preferences.getString("horizontal_slide_action",
                HorizontalSlideAction.TURN.toString());
        String verticalSlideName = preferences.getString("vertical_slide_action",
                VerticalSlideAction.MOVE.toString());
        // valueOf throws IllegalArgumentException if the stored string names no constant of the
        // enum, so the constructor fails rather than falling back to the default.
        horizontalSlideAction = HorizontalSlideAction.valueOf(horizontalSlideName);
        verticalSlideAction = VerticalSlideAction.valueOf(verticalSlideName);
        turnAngle = preferences.getFloat("turn_angle", 0f);
        inclineAngle = preferences.getFloat("incline_angle", 0f);
        // Scale defaults to 1 while every angle and position defaults to 0.
        scale = preferences.getFloat("scale", 1f);
        positionX = preferences.getFloat("position_x", 0f);
        positionY = preferences.getFloat("position_y", 0f);
        positionZ = preferences.getFloat("position_z", 0f);
    }
}
