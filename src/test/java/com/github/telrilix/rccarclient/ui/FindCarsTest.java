package com.github.telrilix.rccarclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.discovery.DiscoveryService;
import com.github.telrilix.rccarclient.model.RCCommand;
import com.github.telrilix.rccarclient.model.RCResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.controls.ui.ControlsFragment;
import app.ui.connect.device.DeviceDialogFragment;

/**
 * Finding cars: the connect button opens the dialog, whose DiscoveryService asks on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FindCarsTest {
    /**
     * The application's WifiManager, which Robolectric shadows; setDhcpInfo and setWifiEnabled act
     * on that shadow.
     */
    private final WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);
    private DatagramSocket car;
    private ActivityController<MainActivity> controller;

    @Before
    public void pointWifiAtThisMachine() {
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x0100007f; // 127.0.0.1, little-endian as Android gives it
        dhcpInfo.netmask = 0xffffffff;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
    }

    @After
    public void closeCarAndActivity() {
        // Null in tests that start no car.
        if (car != null)
            car.close();
        controller.destroy();
    }

    /**
     * A car on the discovery port that answers the request with a stray datagram, then its
     * answer twice.
     */
    private void startCar(String name, int port) throws Exception {
        // Fails if something else already holds the discovery port on this machine.
        car = new DatagramSocket(DiscoveryService.DISCOVERY_PORT, InetAddress.getLoopbackAddress());
        // Runs on its own thread because receive blocks while the service is being started.
        new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                car.receive(request);
                String json = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!"discover".equals(RCCommand.newInstanceFromJson(json).getCommand()))
                    return;
                RCResponse response = new RCResponse("discover");
                response.putData("name", name);
                response.putData("port", port);
                // The first datagram is not JSON, so serverFound drops it; the second and third
                // are the same, yet the test still expects a single row.
                for (String answer : new String[]{"not json", response.getJson(), response.getJson()}) {
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    // Replies to the request's source, the service's temporary port.
                    car.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Presses connect and runs the service that the dialog started, as Android would.
     */
    private DeviceDialogFragment pressConnectAndDiscover() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ControlsFragment controls = (ControlsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        controls.binding.buttonConnect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceDialogFragment dialog = (DeviceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectDevice");
        assertTrue(dialog.getDialog().isShowing());

        // Robolectric records startService instead of running it, so the test starts the recorded
        // intent itself.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DiscoveryService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DiscoveryService.class, started).create().startCommand(0, 1);
        return dialog;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 50 ms, about 10 s, idling the main looper each time so broadcasts
        // are delivered; the final assert fails if the state never comes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectListsEachCarThatAnswersOnce() throws Exception {
        startCar("Red car", 5050);
        DeviceDialogFragment dialog = pressConnectAndDiscover();
        RecyclerView list = dialog.binding.rvDevice;

        waitFor(() -> shows(list));
        // The animation hides and a row is laid out.
        waitFor(() -> !dialog.binding.animationView.isShown() && list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Red car", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        // The address comes from the datagram's sender and the port from the answer's JSON.
        assertEquals("127.0.0.1:5050", ((TextView) row.findViewById(R.id.tvIpAddress)).getText().toString());
    }

    @Test
    public void noAnswerShowsNotFoundAfterTheAnimation() throws Exception {
        // No car is started, so nothing answers within the 3 s window.
        DeviceDialogFragment dialog = pressConnectAndDiscover();

        // The animation shows first while the error block is still INVISIBLE.
        waitFor(() -> shows(dialog.binding.animationView));
        assertEquals(View.INVISIBLE, dialog.binding.llError.getVisibility());
        waitFor(() -> shows(dialog.binding.llError));
        assertEquals(View.INVISIBLE, dialog.binding.animationView.getVisibility());
        assertEquals(View.INVISIBLE, dialog.binding.rvDevice.getVisibility());
        assertEquals(dialog.getString(R.string.error_not_found), dialog.binding.tvErrorMessage.getText().toString());
    }

    @Test
    public void wifiOffShowsItsError() throws Exception {
        // The service then sends WIFI_OFF instead of searching.
        wifiManager.setWifiEnabled(false);
        DeviceDialogFragment dialog = pressConnectAndDiscover();

        waitFor(() -> shows(dialog.binding.llError));
        assertEquals(dialog.getString(R.string.error_wifi_off), dialog.binding.tvErrorMessage.getText().toString());
    }
}
