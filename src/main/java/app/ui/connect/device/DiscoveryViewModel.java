package app.ui.connect.device;

import b.m.p;
import b.m.x;

import app.discovery.DiscoveryReceiver;
import app.model.ServerInfo;
import app.util.event.SingleEvent;

public class DiscoveryViewModel extends x implements DiscoveryReceiver.Listener {
    public final p<SingleEvent<DiscoveryState>> stateEvent = new p<>();
    public final p<SingleEvent<ServerInfo>> deviceEvent = new p<>();
    public final p<SingleEvent<String>> errorEvent = new p<>();

    /**
     * The error text is posted before the ERROR state, so the message is set when the error panel
     * appears.
     */
    @Override
    public void onDiscoveryError(String errorMessage) {
        errorEvent.j(new SingleEvent<>(errorMessage));
        stateEvent.j(new SingleEvent<>(DiscoveryState.ERROR));
    }

    /**
     * DISCOVERING shows the animation, DISCOVERED the list and ERROR the error panel.
     */
    public enum DiscoveryState {
        DISCOVERING, DISCOVERED, ERROR
    }
}
