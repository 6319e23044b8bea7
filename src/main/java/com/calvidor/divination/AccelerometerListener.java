/*
 * Feeds accelerometer events to a ShakeDetector, marking a shake while the reading exceeds its
 * threshold and otherwise letting its timeout expire.
 */
package com.calvidor.divination;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerListener implements SensorEventListener {
	private ShakeDetector detector;

	AccelerometerListener(ShakeDetector detector) {
		this.detector = detector;
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void onSensorChanged(SensorEvent se) {
		if (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Sum of squared axes with no square root, so it is compared against a squared
			// threshold.
			double d = (double) (se.values[0] * se.values[0])
					+ se.values[1] * se.values[1] + se.values[2]
					* se.values[2];
			detector.magnitude = d;
			if (detector.threshold < d) {
				detector.markStart();
				detector.shaking = true;
			} else {
				detector.checkTimeout();
				detector.shaking = false;
			}
		}
	}
}
