/*
 * Robolectric tests that drive MainActivity and the ControlsFragment it puts in its container,
 * using shadowed sensors, vibrator, input manager and toasts. Before each test an accelerometer
 * and a magnetometer are added to the shadow sensor manager. Every test then calls start(), which
 * records the controller so the @After method can destroy it. The tests act through views, the
 * tilt and touch helpers, or saved preferences. They then check night mode, bar progress,
 * published steer values, sensor listeners, vibration and toasts.
 */
package com.github.telrilix.rccarclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.widget.ControlsSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.controls.ui.ControlsFragment;

/**
 * Start, theme, tilt steering, vibration and game controllers, from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One application instance serves the preferences, sensor, vibrator and input services in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tilt() can address events to these exact sensors and hasListener can check them.
     */
    private Sensor accelerometer;
    private Sensor magnetometer;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /**
     * Runs before start(), so the activity's sensor manager already lists both sensors when tilt
     * steering asks for them.
     */
    @Before
    public void addSensors() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    private void saveTheme(int theme) {
        // commit() writes synchronously, so the value is stored before the next start() builds the
        // activity; the theme tests read back the same file and key.
        app.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).edit().putInt("appTheme", theme).commit();
    }

    /**
     * Each activity is destroyed after its test, so a later night mode change can't recreate it.
     */
    @After
    public void destroyActivities() {
        started.forEach(ActivityController::destroy);
    }

    private ControlsFragment start() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MainActivity activity = controller.get();
        // Idling runs tasks posted to the main looper, so pending fragment work has run before the
        // lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        return (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static int tint(View view) {
        // A view with no background tint list makes this throw, so it suits only views that have
        // one.
        return view.getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void startShowsTheControlsWithBothBarsAtZero() {
        ControlsFragment fragment = start();

        // No theme is saved in this test, so the default is following the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        for (Button button : new Button[]{fragment.binding.buttonTheme, fragment.binding.buttonConnect,
                fragment.binding.toggleAccelerometer, fragment.binding.buttonHorn}) {
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
        for (ControlsSeekBar bar : new ControlsSeekBar[]{fragment.binding.verticalSeekBar, fragment.binding.horizontalSeekBar2}) {
            // Both bars run from 0 to 6 and start at the middle step, 3.
            assertEquals(6, bar.getMax());
            assertEquals(3, bar.getProgress());
        }
    }

    @Test
    public void savedThemeSetsTheNightMode() {
        // Saved 0 gives night mode off and 1 gives on; 7, a value outside the dialog's three rows,
        // falls back to following the system.
        int[][] cases = {{0, AppCompatDelegate.MODE_NIGHT_NO}, {1, AppCompatDelegate.MODE_NIGHT_YES},
                {7, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}};
        for (int[] c : cases) {
            saveTheme(c[0]);
            start();
            assertEquals("saved " + c[0], c[1], AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void themeDialogChecksTheSavedRowAndSavesThePickedOne() {
        saveTheme(1);
        ControlsFragment fragment = start();

        // The click posts the dialog, so the looper must idle before themeDialog() can find it
        // showing.
        fragment.binding.buttonTheme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = themeDialog(fragment);
        ListView list = dialog.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Light", list.getAdapter().getItem(0));
        // Row 1 is checked because 1 was saved above.
        assertEquals(1, list.getCheckedItemPosition());

        // Picks row 0, "Light", with a null view, which is enough for the list's click listener
        // here.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The default 2 is only returned when the key is missing, so reading 0 proves the pick was
        // written.
        assertEquals(0, app.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getInt("appTheme", 2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void themeDialogCancelClosesWithoutSaving() {
        ControlsFragment fragment = start();
        fragment.binding.buttonTheme.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = themeDialog(fragment);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Nothing was saved before this test, so any write by Cancel would make the key exist.
        assertFalse(app.getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).contains("appTheme"));
    }

    private static AlertDialog themeDialog(ControlsFragment fragment) {
        // The dialog is looked up by its tag in the activity's fragment manager, not the controls
        // fragment's own manager.
        DialogFragment dialogFragment = (DialogFragment) fragment.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("SelectThemeDialog");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // Asserting it is showing here makes the later isShowing() == false checks mean the dialog
        // closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void tiltSteersTheLockedHorizontalBarUntilToggledOff() {
        ControlsFragment fragment = start();
        ShadowSensorManager sensors = shadowOf(fragment.viewModel.sensorManager);
        ControlsSeekBar bar = fragment.binding.horizontalSeekBar2;
        Button toggle = fragment.binding.toggleAccelerometer;
        // The tint before the first toggle is kept to show that toggling off restores it.
        int off = tint(toggle);

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sensors.hasListener(fragment.viewModel, accelerometer));
        assertTrue(sensors.hasListener(fragment.viewModel, magnetometer));
        assertEquals(ContextCompat.getColor(app, R.color.accent_variant), tint(toggle));

        // A level reading comes first, then 13.3 degrees; the bar moves to 5, two steps right of
        // centre 3, and the steer value reads 2.
        tilt(fragment, 0);
        tilt(fragment, 13.3f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, bar.getProgress());
        assertEquals(2, (int) fragment.sharedViewModel.steerValue.getValue());
        // A touch at the left edge would move an unlocked bar to 0, so progress staying at 5 shows
        // the lock.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals("a locked bar ignores touch", 5, bar.getProgress());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a sensor argument hasListener matches any sensor, so neither sensor is still
        // registered.
        assertFalse(sensors.hasListener(fragment.viewModel));
        assertEquals(3, bar.getProgress());
        assertEquals(0, (int) fragment.sharedViewModel.steerValue.getValue());
        assertEquals(off, tint(toggle));
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // The same left-edge touch now reaches 0 at once.
        assertEquals("unlocked again", 0, bar.getProgress());
    }

    @Test
    public void tiltStepIsPublishedOnlyWhenItChanges() {
        ControlsFragment fragment = start();
        fragment.binding.toggleAccelerometer.performClick();
        List<Integer> published = new ArrayList<>();
        // observeForever delivers the current value at once, which is where the leading 0 comes
        // from.
        fragment.viewModel.horizontalValue.observeForever(published::add);

        tilt(fragment, 0);
        tilt(fragment, -20f);
        tilt(fragment, -19f);
        tilt(fragment, 20f);
        tilt(fragment, 40f);
        assertEquals("0 as it stands, -3 once for -20 and -19 degrees, then 3 for 20 and 40",
                Arrays.asList(0, -3, 3), published);

        // Removing the controller before destroying it keeps @After from destroying it a second
        // time.
        started.remove(0).destroy();
        assertFalse("leaving the screen stops the sensors",
                shadowOf(fragment.viewModel.sensorManager).hasListener(fragment.viewModel));
    }

    /**
     * An accelerometer reading for the pitch, then the magnetometer: each call after the first
     * computes one step from its own accelerometer reading.
     */
    private void tilt(ControlsFragment fragment, float pitchDegrees) {
        // Builds gravity for a device pitched by the given angle, e.g. -20 degrees gives y =
        // 9.81·cos(-20°) ≈ 9.22 and z = -9.81·sin(-20°) ≈ 3.36.
        double pitch = Math.toRadians(pitchDegrees);
        ShadowSensorManager sensors = shadowOf(fragment.viewModel.sensorManager);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, (float) (9.81 * Math.cos(pitch)), (float) (-9.81 * Math.sin(pitch))}).build());
        // The magnetometer reading is the same in every call, so only the accelerometer reading
        // changes between steps.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{30f, 0f, 0f}).build());
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at height/2 with meta state 0; only x and the action vary.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the pool after dispatch.
        event.recycle();
    }

    @Test
    public void themeConnectTiltAndHornPressesBuzzFor100Ms() {
        ControlsFragment fragment = start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The horn is pressed with a touch down at x = 1 rather than a click.
        Runnable[] presses = {
                fragment.binding.buttonTheme::performClick,
                fragment.binding.buttonConnect::performClick,
                fragment.binding.toggleAccelerometer::performClick,
                () -> touch(fragment.binding.buttonHorn, MotionEvent.ACTION_DOWN, 1)};
        for (Runnable press : presses) {
            // Advancing the clock one second lets the previous 100 ms buzz end, so each press
            // starts from a still vibrator.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(shadowOf(vibrator).isVibrating());
            press.run();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(vibrator).isVibrating());
            assertEquals(100, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void attachedGameControllersAreNamed() {
        InputManager inputManager = (InputManager) app.getSystemService(Context.INPUT_SERVICE);
        // Three devices with ids 11, 12 and 13 and gamepad, joystick and keyboard sources; only
        // the first two are expected to produce toasts.
        shadowOf(inputManager).addInputDevice(inputDevice(11, "Gamepad", InputDevice.SOURCE_GAMEPAD));
        shadowOf(inputManager).addInputDevice(inputDevice(12, "Stick", InputDevice.SOURCE_JOYSTICK));
        shadowOf(inputManager).addInputDevice(inputDevice(13, "Keyboard", InputDevice.SOURCE_KEYBOARD));

        start();
        assertTrue(ShadowToast.showedToast("Gamepad"));
        assertTrue(ShadowToast.showedToast("Stick"));
        assertFalse(ShadowToast.showedToast("Keyboard"));
    }

    private static InputDevice inputDevice(int id, String name, int sources) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        // Sets the private mId and mSources fields by reflection so the device reports the given
        // id and sources.
        ReflectionHelpers.setField(device, "mId", id);
        ReflectionHelpers.setField(device, "mSources", sources);
        return device;
    }
}
