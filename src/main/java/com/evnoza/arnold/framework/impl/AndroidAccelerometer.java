/*
 * Reports device acceleration on three axes by registering with the system sensor service and
 * caching the latest reading. start registers for the default accelerometer at game-rate delivery
 * and stop unregisters it. Between those calls onSensorChanged overwrites x, y and z, and the
 * getters return the last stored values.
 */
package com.evnoza.arnold.framework.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evnoza.arnold.framework.Accelerometer;

public class AndroidAccelerometer implements Accelerometer, SensorEventListener {
    public SensorManager sensorManager;
    public float x;
    public float y;
    public float z;


    public AndroidAccelerometer(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getZ() {
        return z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event carries one value per axis at indices 0, 1 and 2. The fields keep their
        // previous values, zero before the first event, until a new reading arrives.
        x = event.values[0];
        y = event.values[1];
        z = event.values[2];
    }

    @Override
    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void stop() {
        sensorManager.unregisterListener(this);
    }
}
