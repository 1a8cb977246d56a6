/*
 * Each test starts from a car already picked: setup opens a loopback ServerSocket as the car,
 * presses connect, fakes the discovery broadcast, clicks the listed row and accepts the connection
 * that TCPService opens. Commands are then read from that connection line by line and checked by
 * name and value. After any click or touch, the main looper is idled so that posted work and local
 * broadcasts run before the asserts.
 */
package com.github.telrilix.rccarclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.model.RCCommand;
import com.github.telrilix.rccarclient.widget.ControlsSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.controls.ui.ControlsFragment;
import app.ui.connect.device.DeviceDialogFragment;

/**
 * Connecting to a listed car over loopback TCP, then driving and honking through the link.
 */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    private ServerSocket car;
    private Socket link;
    private BufferedReader lines;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ControlsFragment controls;
    private DeviceDialogFragment dialog;

    @Before
    public void pickTheListedCar() throws Exception {
        // Port 0 takes any free port and the socket listens on loopback only. The 5 s timeout
        // makes accept fail instead of hanging when no connection comes.
        car = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        car.setSoTimeout(5000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // ControlsFragment is the fragment in the activity's container.
        controls = (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        controls.binding.buttonConnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickTheCarInTheDialog();
    }

    private void pickTheCarInTheDialog() throws Exception {
        dialog = (DeviceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectDevice");

        // Sends the broadcast DiscoveryService would send for one car, so no UDP is involved.
        Intent found = new Intent("DISCOVERY_SERVER_FOUND");
        found.putExtra("serverName", "Red car");
        found.putExtra("serverAddress", car.getInetAddress().getAddress());
        found.putExtra("serverPort", car.getLocalPort());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(found);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.binding.rvDevice;
        // Clicking the first row picks that car; the following idle lets the pick run.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Blocks until TCPService's background thread connects, or fails after the 5 s timeout.
        link = car.accept();
        // A readLine with no command coming fails after 5 s instead of hanging.
        link.setSoTimeout(5000);
        lines = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
    }

    @After
    public void closeCarAndActivity() throws Exception {
        link.close();
        car.close();
        controller.destroy();
    }

    private void assertReceived(String command, Object value) throws Exception {
        // Reads exactly one newline-terminated command.
        RCCommand received = RCCommand.newInstanceFromJson(lines.readLine());
        assertEquals(command, received.getCommand());
        // Numeric values compare as Double, as Gson reads them.
        assertEquals(value, received.getData("value"));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Touches at x along the view and halfway down its height.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingACarConnectsAndConnectAgainDisconnects() throws Exception {
        // The dialog is gone once a car is picked.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SelectDevice"));
        assertEquals("Red car", controls.sharedViewModel.selectedDevice.getValue().name);
        assertTrue(controls.sharedViewModel.connected.getValue());
        assertEquals(ContextCompat.getColor(activity, R.color.accent),
                controls.binding.buttonConnect.getBackgroundTintList().getDefaultColor());

        // Pressing connect while connected disconnects: the selection clears, the service unbinds
        // and the button turns gray.
        controls.binding.buttonConnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controls.sharedViewModel.selectedDevice.getValue());
        assertFalse(controls.sharedViewModel.connected.getValue());
        assertFalse(activity.serviceBound);
        assertEquals(ContextCompat.getColor(activity, R.color.gray),
                controls.binding.buttonConnect.getBackgroundTintList().getDefaultColor());
        // readLine gives null at end of stream, once the app closes its side.
        assertNull("the car sees the link close", lines.readLine());
    }

    @Test
    public void aRotationRebindsAndTheRestoredDialogStillPicksACar() throws Exception {
        MainActivity before = rotate();
        // Robolectric records unbound connections, so this proves the destroyed activity released
        // its binding.
        assertTrue("the old activity unbinds",
                shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(before.serviceConnection));
        assertTrue(activity.serviceBound);
        // The recreated activity binds again, so the car gets a new link.
        link.close();
        link = car.accept();

        // The first click disconnects and the second opens the dialog again; the dialog then has
        // to survive a rotation and still connect.
        controls.binding.buttonConnect.performClick();
        controls.binding.buttonConnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        pickTheCarInTheDialog();
        assertTrue(controls.sharedViewModel.connected.getValue());
    }

    /**
     * After recreate, the old activity and fragment are destroyed, so the fields are read again;
     * the old activity is returned for checks.
     */
    private MainActivity rotate() {
        MainActivity before = activity;
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        controls = (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return before;
    }

    @Test
    public void barsSendMoveAndSteerAndSnapBackToZero() throws Exception {
        for (ControlsSeekBar bar : new ControlsSeekBar[]{controls.binding.verticalSeekBar, controls.binding.horizontalSeekBar2}) {
            String command = bar == controls.binding.verticalSeekBar ? "move" : "steer";
            // A point 5/6 along the track, between the paddings. On this bar that is progress 5 of
            // 6, the value 2 asserted below, since release returns it to progress 3, the value 0.
            float valueTwo = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5f / 6f;
            touch(bar, MotionEvent.ACTION_DOWN, valueTwo);
            assertReceived(command, 2.0);
            touch(bar, MotionEvent.ACTION_UP, valueTwo);
            assertReceived(command, 0.0);
            assertEquals(3, bar.getProgress());
        }
    }

    @Test
    public void hornStartsOnPressAndStopsOnRelease() throws Exception {
        // A press sends "start" and a release sends "stop", one line each.
        touch(controls.binding.buttonHorn, MotionEvent.ACTION_DOWN, 1);
        assertReceived("horn", "start");
        touch(controls.binding.buttonHorn, MotionEvent.ACTION_UP, 1);
        assertReceived("horn", "stop");
    }
}
