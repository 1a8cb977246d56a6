/*
 * Gives code direct references to the discovery dialog's views, so it reads them as fields instead
 * of searching the view tree; the constructor only stores what it is given and looks nothing up.
 */
package app.databinding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The views of fragment_device, the content of DeviceDialogFragment.
 */
public class DeviceDialogBinding {
    public final FrameLayout root;
    /**
     * FindCarsTest expects the animation, the error block and the list to take turns being visible
     * while cars are searched for.
     */
    public final LottieAnimationView animationView;
    public final LinearLayout llError;
    public final RecyclerView rvDevice;
    public final TextView tvErrorMessage;

    public DeviceDialogBinding(FrameLayout root, LottieAnimationView animationView, LinearLayout llError,
                               RecyclerView rvDevice, TextView tvErrorMessage) {
        this.root = root;
        this.animationView = animationView;
        this.llError = llError;
        this.rvDevice = rvDevice;
        this.tvErrorMessage = tvErrorMessage;
    }
}
