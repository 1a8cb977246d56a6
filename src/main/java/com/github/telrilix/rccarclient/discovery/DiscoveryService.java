/*
 * Runs on IntentService's worker thread, so the blocking socket calls stay off the main thread. A
 * start intent leads to discover, which checks Wi-Fi, sends one request to the network's broadcast
 * address and then listens for answers for a fixed time. Each answer goes through serverFound, and
 * every outcome is reported as an action string on LocalBroadcastManager. broadcastAddress and
 * serverFound are static and hold no state, so tests can call them directly.
 */
package com.github.telrilix.rccarclient.discovery;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.telrilix.rccarclient.model.RCCommand;
import com.github.telrilix.rccarclient.model.RCResponse;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Finds cars: broadcasts one discovery request over UDP on the Wi-Fi network and reports each car
 * that answers, as local broadcasts that DiscoveryReceiver turns into callbacks.
 */
public class DiscoveryService extends IntentService {
    /**
     * Cars listen for the request on this port; FindCarsTest binds its fake car to it.
     */
    public static final int DISCOVERY_PORT = 4210;
    /**
     * One window for all answers together, counted from just after the request is sent, not a
     * timeout for each packet.
     */
    public static final int ANSWER_TIMEOUT_MS = 3000;

    public DiscoveryService() {
        super("DiscoveryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action does nothing.
        if (intent != null && "INTENT_START_DISCOVERY".equals(intent.getAction()))
            discover();
    }

    public void discover() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off only WIFI_OFF is sent; DISCOVERY_CLIENT_STARTED and
        // DISCOVERY_CLIENT_ENDED are both skipped.
        if (!wifiManager.isWifiEnabled()) {
            broadcastManager.sendBroadcast(new Intent("WIFI_OFF"));
            return;
        }

        broadcastManager.sendBroadcast(new Intent("DISCOVERY_CLIENT_STARTED"));
        try (DatagramSocket socket = new DatagramSocket()) {
            // Sending to a broadcast address fails unless SO_BROADCAST is set first.
            socket.setBroadcast(true);
            byte[] request = new RCCommand("discover").getJson().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(request, request.length,
                    broadcastAddress(wifiManager.getDhcpInfo()), DISCOVERY_PORT));

            boolean found = false;
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
            byte[] buffer = new byte[1024];
            // Each pass recomputes the time left. Stopping at left <= 0 matters because
            // setSoTimeout(0) would mean waiting forever. For example, 2900 ms after the send,
            // left is 100, so the next receive waits at most 100 ms.
            for (long left = ANSWER_TIMEOUT_MS; left > 0; left = deadline - System.currentTimeMillis()) {
                // A new packet each pass resets its length to the full buffer, since receive
                // shrinks it to the size of the last datagram. Datagrams over 1024 bytes are cut
                // off.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.setSoTimeout((int) left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Datagrams that are not car answers give null and are skipped. A car that answers
                // twice is broadcast twice.
                Intent server = serverFound(packet);
                if (server != null) {
                    broadcastManager.sendBroadcast(server);
                    found = true;
                }
            }
            if (!found)
                broadcastManager.sendBroadcast(new Intent("DISCOVERY_SERVER_NOT_FOUND"));
        } catch (IOException e) {
            // DISCOVERY_CLIENT_ERROR replaces DISCOVERY_SERVER_NOT_FOUND here, and
            // DISCOVERY_CLIENT_ENDED still follows.
            broadcastManager.sendBroadcast(new Intent("DISCOVERY_CLIENT_ERROR"));
        }
        broadcastManager.sendBroadcast(new Intent("DISCOVERY_CLIENT_ENDED"));
    }

    /**
     * The network's broadcast address from the DHCP address and netmask, which WifiManager gives
     * in little-endian order.
     */
    public static InetAddress broadcastAddress(DhcpInfo dhcpInfo) throws IOException {
        int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
        byte[] quads = new byte[4];
        // The low byte is the first octet, so k = 0 takes bits 0 to 7. The cast to byte keeps only
        // the low 8 bits, so sign extension from >> has no effect.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) (broadcast >> (k * 8));
        return InetAddress.getByAddress(quads);
    }

    /**
     * A car's answer as DISCOVERY_SERVER_FOUND, or null for any other datagram.
     */
    public static Intent serverFound(DatagramPacket packet) {
        RCResponse response;
        try {
            // Only the received length is decoded; the rest of the shared buffer may still hold an
            // older datagram.
            response = RCResponse.newInstanceFromJson(
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            return null;
        }
        // Parsing an empty string gives null rather than an exception, as MessagesTest shows. Gson
        // reads the port as a Double, so it is checked as a Number: 5050.0 becomes 5050 through
        // intValue.
        if (response == null || !"discover".equals(response.getCommand()) || response.data == null
                || !(response.getData("name") instanceof String) || !(response.getData("port") instanceof Number))
            return null;

        Intent intent = new Intent("DISCOVERY_SERVER_FOUND");
        intent.putExtra("serverName", (String) response.getData("name"));
        // The address comes from the datagram's sender, not from the JSON, as raw bytes (four for
        // IPv4).
        intent.putExtra("serverAddress", packet.getAddress().getAddress());
        intent.putExtra("serverPort", ((Number) response.getData("port")).intValue());
        return intent;
    }
}
