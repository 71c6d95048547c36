/*
 * Registers listeners for the accelerometer and gyroscope and passes each reading's three axis
 * values to the abstract onAccelerometer and onGyroscope methods a subclass supplies. start always
 * calls stop first, then registers only the sensors asked for and drops any listener whose
 * registration fails. stop unregisters whichever listeners are set.
 */
package lib.sparkslwp.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class SensorTracker {
	
	/**
	 * Set by start and kept after stop, which only unregisters the listeners and does not clear
	 * these references.
	 */
	private SensorManager sensorManager = null;
	private SensorEventListener accelerometerListener = null;
	private SensorEventListener gyroscopeListener = null;
	
	private final class AccelerometerListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// values[0], values[1] and values[2] are passed as x, y and z in that order.
			SensorTracker.this.onAccelerometer(event.values[0], event.values[1], event.values[2]);
		}
	}
	
	private final class GyroscopeListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			SensorTracker.this.onGyroscope(event.values[0], event.values[1], event.values[2]);
		}
	}
	
	public final void start(final Context context, final boolean trackAccelerometer, final boolean trackGyroscope) 
	{
		stop();
		
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		if (trackAccelerometer) 
		{
			accelerometerListener = new AccelerometerListener();
			// A 16000 µs period asks for a reading every 16 ms, about 62.5 per second. If
			// registration fails, for instance when getDefaultSensor returns null because the
			// device lacks the sensor, the listener is unregistered and dropped.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// sampling period in microseconds
			if (!sensorManager.registerListener(accelerometerListener, sensor, 16000)) 
			{
				sensorManager.unregisterListener(accelerometerListener);
				accelerometerListener = null;
			}
		}
		
		if (trackGyroscope)
		{
			gyroscopeListener = new GyroscopeListener();
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (!sensorManager.registerListener(gyroscopeListener, sensor, 16000)) 
			{
				sensorManager.unregisterListener(gyroscopeListener);
				gyroscopeListener = null;
			}
		}
	}
	
	/**
	 * Each unregister call is wrapped on its own, so a failure for one sensor still lets the other
	 * be unregistered, and any Throwable is swallowed.
	 */
	public final void stop() 
	{
		if (sensorManager != null) 
		{
			try 
			{
				if (accelerometerListener != null) 
				{
					sensorManager.unregisterListener(accelerometerListener);
				}
			} catch (Throwable t) 
			{
			}

			try 
			{
				if (gyroscopeListener != null)
				{
					sensorManager.unregisterListener(gyroscopeListener);
				}
			} catch (Throwable t) 
			{
			}
		}
	}
	
	public abstract void onAccelerometer(float x, float y, float z);
	
	public abstract void onGyroscope(float x, float y, float z);
}
