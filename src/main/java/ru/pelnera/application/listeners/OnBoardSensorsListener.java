/*
 * Sensor event listener that exposes a public value and a public sensor field. Its two callbacks
 * leave both fields untouched.
 */
package ru.pelnera.application.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class OnBoardSensorsListener implements SensorEventListener {
	public int currentValue = 5;
	public Sensor sensor;

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
