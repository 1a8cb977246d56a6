/*
 * Forwards the platform SeekBar callbacks to the listener set on a ControlsSeekBar, translating
 * the raw progress into the bar's own value range.
 */
package app.widget.seekbar;

import android.widget.SeekBar;

import com.github.telrilix.rccarclient.widget.ControlsSeekBar;

// Forwards seek bar events, shifting the progress by the seek bar's minimum value
public class OffsetSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Its listener and minValue are read on every call, so changes made after construction take
     * effect.
     */
    public final ControlsSeekBar seekBar;

    public OffsetSeekBarListener(ControlsSeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is forwarded while no listener is set.
        if (this.seekBar.listener != null) {
            // Raw progress starts at 0, so adding minValue shifts it: with a minimum of -3, raw 0
            // is reported as -3 and raw 3 as 0.
            this.seekBar.listener.onProgressChanged(seekBar, this.seekBar.minValue + progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (this.seekBar.listener != null) {
            // Touch start and stop carry no progress, so they are passed on unchanged.
            this.seekBar.listener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.seekBar.listener != null) {
            this.seekBar.listener.onStopTrackingTouch(seekBar);
        }
    }
}
