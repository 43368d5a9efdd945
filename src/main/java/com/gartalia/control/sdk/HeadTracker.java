/*
 * startTracking and stopTracking mark out a session, and isTracking makes repeated calls do
 * nothing, so no enable or disable message is sent twice. While tracking, the object is registered
 * as the rotation-vector listener. It turns each reading into azimuth, pitch and roll through a
 * rotation matrix and hands a SensorRequest to the ControlClient singleton.
 */
package com.gartalia.control.sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gartalia.control.sdk.protocol.ControlType;
import com.gartalia.control.sdk.protocol.RemoteControlRequest;

/**
 * Sends the phone's orientation to the connected box while tracking. Tracking starts with a
 * GYROSCOPE_ENABLED message and ends with GYROSCOPE_DISABLED, both header only. In between, each
 * rotation-vector reading goes out as a SENSOR message:
 *
 * Sensor Type (2 Bytes, 0~1, Android Sensor.TYPE_*) | Azimuth (4 Bytes float, 2~5) |
 * Pitch (4 Bytes float, 6~9) | Roll (4 Bytes float, 10~13), angles in radians.
 *
 * A phone without a rotation-vector sensor sends no SENSOR message.
 */
public class HeadTracker implements SensorEventListener {

    private final SensorManager mSensorManager;
    private boolean isTracking = false;
    /**
     * Scratch arrays overwritten on every reading; the 9 entries are the 3x3 matrix form that
     * getOrientation accepts.
     */
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];

    public HeadTracker(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void startTracking() {
        if (isTracking)
            return;
        isTracking = true;
        // The enable message goes out before the sensor lookup, so the box is told even when the
        // phone has no rotation-vector sensor.
        ControlClient.getInstance().sendRequest(new SensorRequest(ControlType.GYROSCOPE_ENABLED, 0, null));
        Sensor sensor = mSensorManager == null ? null
                : mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stopTracking() {
        if (!isTracking)
            return;
        isTracking = false;
        if (mSensorManager != null) {
            // Unregistering comes before the disable message, so no reading is handled after the
            // box is told that tracking ended.
            mSensorManager.unregisterListener(this);
        }
        ControlClient.getInstance().sendRequest(new SensorRequest(ControlType.GYROSCOPE_DISABLED, 0, null));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation vector becomes a matrix and then azimuth, pitch and roll, written in that
        // order into mOrientation.
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.getOrientation(mRotationMatrix, mOrientation);
        // The angles are cloned so the request keeps its own array while mOrientation is
        // overwritten by the next reading.
        ControlClient.getInstance().sendRequest(
                new SensorRequest(ControlType.SENSOR, Sensor.TYPE_ROTATION_VECTOR, mOrientation.clone()));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static class SensorRequest extends RemoteControlRequest {
        private final int sensorType;
        private final float[] values;

        SensorRequest(ControlType type, int sensorType, float[] values) {
            // controlType comes from RemoteControlRequest and takes the enum's wire value.
            controlType = type.getValue();
            this.sensorType = sensorType;
            this.values = values;
        }

        @Override
        protected byte[] encodedPayload() {
            // No values means no payload, as for the enable and disable messages.
            if (values == null)
                return null;
            // Two bytes of sensor type plus four per float: three angles give 2 + 12 = 14 bytes,
            // offsets 0 to 13.
            byte[] data = new byte[2 + 4 * values.length];
            fillData(data, DataTypesConvert.changeIntToByte(sensorType, 2), 0, 1);
            for (int i = 0; i < values.length; i++) {
                // Value i fills the inclusive range 2+4i to 5+4i: azimuth 2..5, pitch 6..9, roll
                // 10..13.
                fillData(data, DataTypesConvert.floatToByte(values[i]), 2 + 4 * i, 5 + 4 * i);
            }
            return data;
        }
    }
}
