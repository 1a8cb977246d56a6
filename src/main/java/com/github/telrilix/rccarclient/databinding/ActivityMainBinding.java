/*
 * Wraps the root FrameLayout of the main layout, which is built either by inflate or from a root
 * the caller already has.
 */
package com.github.telrilix.rccarclient.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.telrilix.rccarclient.R;

/**
 * activity_main's root, the container that MainActivity adds ControlsFragment to.
 */
public class ActivityMainBinding {
    public final FrameLayout root;

    public ActivityMainBinding(FrameLayout root) {
        this.root = root;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent the root is returned as it is and not attached; the cast throws if the
        // layout's root is not a FrameLayout.
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public FrameLayout getRoot() {
        return root;
    }
}
