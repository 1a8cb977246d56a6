/*
 * Turns discovery broadcasts into listener callbacks: onReceive switches on the intent's action
 * string, rebuilds a ServerInfo from the extras when a server is found, and maps each of the three
 * error actions to a localized message from the app's string resources. The receiver keeps no
 * state of its own beyond the listener given at construction.
 */
package app.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import app.model.ServerInfo;
import app.ui.connect.device.DiscoveryViewModel;

import com.github.telrilix.rccarclient.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DiscoveryReceiver extends BroadcastReceiver {
    public interface Listener {
        void onDiscoverySuccessful(ServerInfo serverInfo);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onDiscoveryError(String errorMessage);
    }

    /**
     * Each dispatch below casts this to DiscoveryViewModel, so the listener supplied must be one.
     */
    public final Listener listener;

    public DiscoveryReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action matching no case leaves the switch with no callback and is only logged below.
        switch (intent.getAction()) {
            case "DISCOVERY_SERVER_FOUND":
                final String serverName = intent.getStringExtra("serverName");
                InetAddress serverAddress = null;
                try {
                    // An array that is not 4 or 16 bytes long raises UnknownHostException; it is
                    // logged and the address stays null in the ServerInfo passed on.
                    serverAddress = InetAddress.getByAddress(intent.getByteArrayExtra("serverAddress"));
                }catch(UnknownHostException e){
                    Log.e("DiscoveryReceiver", e.getMessage());
                }
                // A missing port extra yields -1.
                final int serverPort = intent.getIntExtra("serverPort", -1);

                ServerInfo serverInfo = new ServerInfo(serverName, serverAddress, serverPort);
                ((DiscoveryViewModel)listener).onDiscoverySuccessful(serverInfo);
                break;

            case "DISCOVERY_CLIENT_STARTED":
                ((DiscoveryViewModel)listener).onDiscoveryStarted();
                break;

            case "DISCOVERY_CLIENT_ENDED":
                ((DiscoveryViewModel)listener).onDiscoveryFinished();
                break;

            case "WIFI_OFF":
                ((DiscoveryViewModel)listener).onDiscoveryError(context.getResources().getString(R.string.error_wifi_off));
                break;

            case "DISCOVERY_CLIENT_ERROR":
                ((DiscoveryViewModel)listener).onDiscoveryError(context.getResources().getString(R.string.error_io_exception));
                break;

            case "DISCOVERY_SERVER_NOT_FOUND":
                ((DiscoveryViewModel)listener).onDiscoveryError(context.getResources().getString(R.string.error_not_found));
                break;
        }
        Log.d("receiver", "Got message: " + intent.getAction());
    }
}
