/*
 * Turns tilt into steering steps and holds the state of the controls screen as LiveData that the
 * fragment observes. toggleAccelerometer registers this object for accelerometer and
 * magnetic-field readings, or unregisters it. onSensorChanged smooths each reading, derives the
 * pitch once both sensors have reported and publishes it as a horizontalValue step from -3 to 3,
 * but only when the step changes. Button requests are boolean flags that the observer resets after
 * acting on them, and most of them also raise vibrateRequest. sensorManager must be assigned
 * before tilt is enabled.
 */
package app.controls.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.github.telrilix.rccarclient.R;

public class ControlsViewModel extends ViewModel implements SensorEventListener {
    public SensorManager sensorManager;
    /**
     * Null until the first orientation is computed, then replaced with fresh arrays on each
     * computation.
     */
    public float[] rotationMatrix;
    public float[] inclinationMatrix;
    public float[] gravity;
    public float[] geomagnetic;
    public float[] orientation;

    /**
     * Holds the last published step, so repeated readings that round to the same step do not
     * republish horizontalValue.
     */
    public int lastAngle;
    public int currentAngle;

    public final MutableLiveData<Boolean> vibrateRequest = new MutableLiveData<>();

    public final MutableLiveData<Integer> connectTint = new MutableLiveData<>(R.color.gray);
    public final MutableLiveData<Boolean> connectRequest = new MutableLiveData<>();
    public final MutableLiveData<Boolean> themeRequest = new MutableLiveData<>();
    public final MutableLiveData<Boolean> accelerometerEnabled = new MutableLiveData<>(false);
    /**
     * accent shows tilt control off and accent_variant shows it on, matching the initial false of
     * accelerometerEnabled.
     */
    public final MutableLiveData<Integer> accelerometerTint = new MutableLiveData<>(R.color.accent);
    public final MutableLiveData<Integer> verticalValue = new MutableLiveData<>();
    public final MutableLiveData<Integer> horizontalValue = new MutableLiveData<>();

    public ControlsViewModel() {
        rotationMatrix = inclinationMatrix = null;

        gravity = new float[3];
        geomagnetic = new float[3];
        orientation = new float[3];
        lastAngle = currentAngle = 0;
    }

    public void toggleAccelerometer() {
        // accelerometerEnabled starts as false, so this early return only applies if the value was
        // cleared elsewhere.
        if(accelerometerEnabled.getValue() == null)
            return;

        boolean enabled = accelerometerEnabled.getValue();
        accelerometerEnabled.setValue(!enabled);
        if (enabled) {
            if(sensorManager != null)
                sensorManager.unregisterListener(this);
            accelerometerTint.setValue(R.color.accent);
            // The bar is recentred to 0, so the next enable publishes any other step.
            lastAngle = 0;
        } else {
            // Normal delay is used for both sensors; each event updates only its own array, and
            // the orientation waits for both.
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_NORMAL);
            accelerometerTint.setValue(R.color.accent_variant);
        }

        requestVibrate();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Each sensor fills its own array, and a missing array is filled with the raw
                // reading. If a sensor fires again before the other one, lowPass averages the new
                // reading with the previous one.
                gravity = lowPass(event.values.clone(), gravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = lowPass(event.values.clone(), geomagnetic);
                break;
        }

        // Example: a pitch of 10° gives (10 + 20) × 6 / 40 − 3 = 1.5, which Math.round turns into
        // 2; a pitch of 0° gives 0.
        if (geomagnetic != null && gravity != null) {
            rotationMatrix = new float[9];
            inclinationMatrix = new float[9];
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);

            final float[] remapped = new float[9];

            // The axes are remapped before getOrientation, so the pitch comes from the remapped
            // frame rather than the raw device axes.
            SensorManager.remapCoordinateSystem(rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_MINUS_Z,
                    remapped);

            SensorManager.getOrientation(remapped, orientation);

            float pitch = orientation[1] * (180.0f / (float) Math.PI);
            // Map the pitch from [min, max] degrees onto the seek bar range [rangeMin, rangeMax]
            final float min = -20.0f;
            final float max = 20.0f;
            final int rangeMax = 3;
            final int rangeMin = -3;
            final float step = (pitch - min) * (rangeMax - rangeMin) / (max - min) + rangeMin;
            currentAngle = Math.round(step);
            // The rounded step is then held to the bar's range, so a tilt of 40° gives 3.
            currentAngle = Math.max(rangeMin, Math.min(rangeMax, currentAngle));

            // Clearing both arrays makes each later orientation wait until both sensors have
            // delivered a new reading. Those first readings then pass through lowPass unsmoothed.
            gravity = geomagnetic = null;

            Log.d("ControlsViewModel", "currentAngle: " + currentAngle);

            if(lastAngle != currentAngle) {
                lastAngle = currentAngle;
                horizontalValue.setValue(currentAngle);
            }
        }
    }

    // Smooths readings by moving the previous values halfway towards the new ones
    public float[] lowPass(float[] input, float[] output) {
        // With no previous values there is nothing to average, so the input array itself becomes
        // the state.
        if (output == null)
            return input;
        float a = 0.5f;
        for(int i = 0; i < input.length; i++) {
            // Example: previous 2.0 and new 4.0 give 2.0 + 0.5 × (4.0 − 2.0) = 3.0. The output
            // array is changed in place and returned.
            output[i] = output[i] + a * (input[i] - output[i]);
        }

        return output;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Stops the sensors when the view model is cleared, so tilt control left on does not keep
     * them running.
     */
    @Override
    protected void onCleared() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    public void requestConnect() {
        // The flag is read and reset by the fragment's observer; the vibration is a separate
        // request.
        connectRequest.setValue(true);
        requestVibrate();
    }

    public void requestTheme() {
        themeRequest.setValue(true);
        requestVibrate();
    }

    public void requestVibrate() {
        vibrateRequest.setValue(true);
    }
}
