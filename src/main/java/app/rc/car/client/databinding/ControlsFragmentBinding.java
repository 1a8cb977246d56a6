/*
 * Looks up the control views once, by id, under the root it is given, so ControlsFragment can
 * reach them as fields. Because findViewById returns null for an id that is not under the root, a
 * layout without one of these ids leaves that field null instead of failing here.
 */
package app.rc.car.client.databinding;

import android.view.View;
import android.widget.Button;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.widget.ControlsSeekBar;

/**
 * The views of fragment_controls that ControlsFragment uses.
 */
public class ControlsFragmentBinding {
    public final Button buttonTheme;
    public final Button buttonConnect;
    public final Button toggleAccelerometer;
    public final Button buttonHorn;
    /**
     * DrivingTest expects this bar to send "move" and horizontalSeekBar2 to send "steer".
     */
    public final ControlsSeekBar verticalSeekBar;
    public final ControlsSeekBar horizontalSeekBar2;

    public ControlsFragmentBinding(View root) {
        buttonTheme = root.findViewById(R.id.button_theme);
        buttonConnect = root.findViewById(R.id.button_connect);
        toggleAccelerometer = root.findViewById(R.id.toggle_accelerometer);
        buttonHorn = root.findViewById(R.id.button_horn);
        verticalSeekBar = root.findViewById(R.id.vertical_seek_bar);
        horizontalSeekBar2 = root.findViewById(R.id.horizontal_seek_bar_2);
    }

    /**
     * Only wraps the constructor; every call builds a new binding.
     */
    public static ControlsFragmentBinding bind(View view) {
        return new ControlsFragmentBinding(view);
    }
}
