/*
 * Keeps minValue and maxValue next to the bar's 0-based progress, and every setter turns between
 * the two by subtracting minValue. The caller's listener is stored in listener, and the bar
 * registers an OffsetSeekBarListener built on itself. While locked is set, touches are refused,
 * but setProgressValue still moves the bar.
 */
package com.github.telrilix.rccarclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.widget.seekbar.OffsetSeekBarListener;

/**
 * A seek bar over a signed range minValue..maxValue. The bar itself counts from 0, and
 * OffsetSeekBarListener hands the caller's listener the signed value. A locked bar ignores touch.
 */
public class ControlsSeekBar extends AppCompatSeekBar {
    public int minValue;
    public int maxValue;
    public OnSeekBarChangeListener listener;
    public boolean locked;

    public ControlsSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Max is recomputed from both ends, so setting the ends in either order ends with the same
     * max. Example: min -3 and max 3 give setMax(6).
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setMax(maxValue - minValue);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setMax(maxValue - minValue);
    }

    /**
     * With minValue -3, the value 0 is progress 3 and the value 2 is progress 5.
     */
    public void setProgressValue(int value) {
        setProgress(value - minValue);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(new OffsetSeekBarListener(this));
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When locked, super is never called, and returning false leaves the event unconsumed.
        return !locked && super.onTouchEvent(event);
    }
}
