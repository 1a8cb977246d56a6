package app.ui.connect.device;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.discovery.DiscoveryReceiver;
import app.model.ServerInfo;
import app.util.event.SingleEvent;

public class DiscoveryViewModel extends ViewModel implements DiscoveryReceiver.Listener {
    public final MutableLiveData<SingleEvent<DiscoveryState>> stateEvent = new MutableLiveData<>();
    public final MutableLiveData<SingleEvent<ServerInfo>> deviceEvent = new MutableLiveData<>();
    public final MutableLiveData<SingleEvent<String>> errorEvent = new MutableLiveData<>();

    /**
     * The device is posted before the DISCOVERED state, so its row exists when the list appears.
     */
    @Override
    public void onDiscoverySuccessful(ServerInfo serverInfo) {
        deviceEvent.setValue(new SingleEvent<>(serverInfo));
        stateEvent.setValue(new SingleEvent<>(DiscoveryState.DISCOVERED));
    }

    @Override
    public void onDiscoveryStarted() {
        stateEvent.setValue(new SingleEvent<>(DiscoveryState.DISCOVERING));
    }

    /**
     * The end of a search changes nothing: the state stays the one the search ended in.
     */
    @Override
    public void onDiscoveryFinished() {
    }

    /**
     * The error text is posted before the ERROR state, so the message is set when the error panel
     * appears.
     */
    @Override
    public void onDiscoveryError(String errorMessage) {
        errorEvent.setValue(new SingleEvent<>(errorMessage));
        stateEvent.setValue(new SingleEvent<>(DiscoveryState.ERROR));
    }

    /**
     * DISCOVERING shows the animation, DISCOVERED the list and ERROR the error panel.
     */
    public enum DiscoveryState {
        DISCOVERING, DISCOVERED, ERROR
    }
}
