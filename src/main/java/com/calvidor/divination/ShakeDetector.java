/*
 * Registers an accelerometer listener at construction and exposes the latest squared magnitude and
 * a shaking flag, both updated by that listener. A timestamp records the last over-threshold
 * reading and is reset after 50 ms of quieter readings. unregister removes the listener.
 */
package com.calvidor.divination;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

public final class ShakeDetector
{

    private SensorManager sensorManager = null;
    private long lastTime = 0L;
    private long interval;
    double threshold;
    private SensorEventListener sensorListener;
    public double magnitude;
    public boolean shaking;

    public ShakeDetector(Context context)
    {
        magnitude = 0.0D;
        shaking = false;
        sensorListener = new AccelerometerListener(this);
        threshold = 1.5625D;
        // The threshold is 1.5625 x g squared, about 150.3, which matches a magnitude of 1.25 g
        // because 1.25 squared is 1.5625.
        threshold = SensorManager.GRAVITY_EARTH * threshold * SensorManager.GRAVITY_EARTH;
        interval = 50L;
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public final void unregister()
    {
        sensorManager.unregisterListener(sensorListener);
    }

    public final void markStart()
    {
        lastTime = SystemClock.uptimeMillis();
    }

    public final void checkTimeout()
    {
        // Zero means no shake is pending; for example, if marked at 1000 ms, a quiet reading at
        // 1060 ms resets it.
        if(lastTime > 0L && SystemClock.uptimeMillis() - lastTime > interval)
            lastTime = 0L;
    }
}
