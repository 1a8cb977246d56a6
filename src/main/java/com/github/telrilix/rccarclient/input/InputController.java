/*
 * Asks InputManager for the devices attached at the moment start is called and reports the name of
 * each one that is a gamepad or a joystick. No listener is registered, so devices attached later
 * are not reported unless start is called again.
 */
package com.github.telrilix.rccarclient.input;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

/**
 * Tells the listener the name of each game controller (gamepad or joystick) that is attached.
 */
public class InputController {
    public interface Listener {
        void showToast(String message);
    }

    public final Context context;
    public final Listener listener;

    public InputController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        for (int id : inputManager.getInputDeviceIds()) {
            // getInputDevice returns null for an id that is no longer valid, for example when the
            // device is removed between the two calls.
            InputDevice device = inputManager.getInputDevice(id);
            // A device that reports both sources still gives only one message.
            if (device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                listener.showToast(device.getName());
            }
        }
    }
}
