/*
 * Holds the views of one listed car so the adapter can fill a row without looking its children up;
 * the constructor only stores the references it receives.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/**
 * The views of item_device, one row of DeviceAdapter.
 */
public class DeviceItemBinding {
    public final MaterialCardView root;
    public final MaterialCardView cardView;
    public final ImageView ivDeviceIcon;
    public final TextView tvDeviceName;
    public final TextView tvIpAddress;

    public DeviceItemBinding(MaterialCardView root, MaterialCardView cardView, ImageView ivDeviceIcon,
                             TextView tvDeviceName, TextView tvIpAddress) {
        this.root = root;
        this.cardView = cardView;
        this.ivDeviceIcon = ivDeviceIcon;
        this.tvDeviceName = tvDeviceName;
        this.tvIpAddress = tvIpAddress;
    }
}
