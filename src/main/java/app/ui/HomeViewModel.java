package app.ui;

import b.m.p;
import b.m.x;

import app.model.ServerInfo;
import app.util.event.SingleEvent;

public class HomeViewModel extends x {
    public final p<Boolean> connected = new p<>(false);
    public final p<ServerInfo> selectedDevice = new p<>();
    public final p<Integer> titleRes = new p<>();
    public final p<Integer> messageRes = new p<>();
    public final p<SingleEvent<Boolean>> dialogVisible = new p<>();

    /**
     * Clears the chosen device before marking the link down, so observers never see a selected
     * device while connected is false but a stale one remains.
     */
    public void reset() {
        selectedDevice.j(null);
        connected.j(false);
    }

    /**
     * Each show or hide posts a new one-shot event, so a repeated request still reaches an
     * observer that already consumed the last one.
     */
    public void showConnectDialog() {
        dialogVisible.j(new SingleEvent<>(true));
    }

    public void hideConnectDialog() {
        dialogVisible.j(new SingleEvent<>(false));
    }
}
