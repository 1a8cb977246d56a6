/*
 * Holds UI state shared across screens: the connection flag, the chosen server, move and steer
 * values, and horn requests sent as one-shot events. The device dialog writes selectedDevice;
 * other code reads the fields directly or through the getters, which return the same LiveData
 * objects. reset clears the selection and marks the app disconnected.
 */
package app.ui;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.ServerInfo;
import app.util.event.SingleEvent;

public class HomeViewModel extends ViewModel {
    /**
     * Starts at false, so an observer gets "disconnected" before any connection is made.
     */
    public final MutableLiveData<Boolean> connected = new MutableLiveData<>(false);
    public final MutableLiveData<ServerInfo> selectedDevice = new MutableLiveData<>();
    /**
     * The move and steer values have no initial value, so their observers get nothing until the
     * first setValue.
     */
    public final MutableLiveData<Integer> moveValue = new MutableLiveData<>();
    public final MutableLiveData<Integer> steerValue = new MutableLiveData<>();
    public final MutableLiveData<SingleEvent<Boolean>> hornEvent = new MutableLiveData<>();

    /**
     * setValue delivers at once, so reset must run on the main thread; observers see the selection
     * cleared before the disconnect.
     */
    public void reset() {
        selectedDevice.setValue(null);
        connected.setValue(false);
    }

    /**
     * Each press or release posts a new one-shot event, so a repeated request still reaches an
     * observer that already consumed the last one.
     */
    public void startHorn() {
        hornEvent.setValue(new SingleEvent<>(true));
    }

    public void stopHorn() {
        hornEvent.setValue(new SingleEvent<>(false));
    }

    public MutableLiveData<ServerInfo> getSelectedDevice() {
        return selectedDevice;
    }

    public MutableLiveData<Integer> getSteerValue() {
        return steerValue;
    }

    public MutableLiveData<Integer> getMoveValue() {
        return moveValue;
    }

    public MutableLiveData<SingleEvent<Boolean>> getHornEvent() {
        return hornEvent;
    }
}
