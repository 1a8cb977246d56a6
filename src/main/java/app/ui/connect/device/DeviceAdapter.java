/*
 * Shows discovered servers as cards in a RecyclerView and reports a tap back to the screen that
 * opened the device dialog. DeviceDialogFragment creates the adapter, fills deviceList and calls
 * notifyDataSetChanged; onCreateViewHolder binds each card's views by hand, and onBindViewHolder
 * fills them from the list entry at that position. A tap writes the chosen ServerInfo into the
 * host fragment's shared view model and closes the dialog.
 */
package app.ui.connect.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DeviceItemBinding;
import app.model.ServerInfo;
import app.controls.ui.ControlsFragment;

import com.github.telrilix.rccarclient.R;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {
    /**
     * Appended to by DeviceDialogFragment.addDevice, which also skips duplicates; getItemCount and
     * the bind and click paths all index into it.
     */
    public List<ServerInfo> deviceList = new ArrayList<>();
    public DeviceSelectListener listener;

    public class DeviceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final DeviceItemBinding binding;

        public DeviceViewHolder(DeviceItemBinding binding) {
            super(binding.root);
            this.binding = binding;
            this.binding.root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The holder's current position is used to look up the tapped entry in deviceList.
            int position = getAdapterPosition();
            if (listener != null) {
                ServerInfo serverInfo = deviceList.get(position);
                // The click path only works when the listener is the DeviceDialogFragment and its
                // host is a ControlsFragment; any other types fail these casts.
                DeviceDialogFragment dialog = (DeviceDialogFragment) listener;
                ((ControlsFragment) dialog.host).sharedViewModel.selectedDevice.setValue(serverInfo);
                dialog.dismiss(); // dismiss dialog
            }
        }
    }

    /**
     * Has no methods; it only marks the object stored in listener, which onClick then casts.
     */
    public interface DeviceSelectListener {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        DeviceViewHolder genericHolder = (DeviceViewHolder) viewHolder;
        DeviceItemBinding binding = genericHolder.binding;

        ServerInfo serverInfo = deviceList.get(position);
        binding.tvDeviceName.setText(serverInfo.name);

        // When address is null the IP text view is not written by this bind.
        if (serverInfo.address != null) {
            // Formats the address as host:port, joining the host address string and the port
            // number with a colon.
            String address = serverInfo.address.getHostAddress() + ":" + serverInfo.port;
            binding.tvIpAddress.setText(address);
        }
        binding.ivDeviceIcon.setImageResource(R.drawable.ic_rc_car);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the item view to itself.
        View view = inflater.inflate(R.layout.item_device, parent, false);
        // The item layout's root must be a MaterialCardView, or this cast throws.
        MaterialCardView cardView = (MaterialCardView) view;
        // Bind the item views, reporting the first one that is missing
        int missingId = R.id.ivDeviceIcon;
        ImageView ivDeviceIcon = (ImageView) view.findViewById(R.id.ivDeviceIcon);
        if (ivDeviceIcon != null) {
            missingId = R.id.tvDeviceName;
            TextView tvDeviceName = (TextView) view.findViewById(R.id.tvDeviceName);
            if (tvDeviceName != null) {
                missingId = R.id.tvIpAddress;
                TextView tvIpAddress = (TextView) view.findViewById(R.id.tvIpAddress);
                if (tvIpAddress != null) {
                    DeviceItemBinding binding = new DeviceItemBinding((MaterialCardView) view, cardView,
                            ivDeviceIcon, tvDeviceName, tvIpAddress);
                    return new DeviceViewHolder(binding);
                }
            }
        }
        // missingId always holds the ID of the lookup that just failed, so the message names the
        // first missing view.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }
}
