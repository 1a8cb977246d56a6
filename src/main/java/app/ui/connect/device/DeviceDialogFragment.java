/*
 * Shows a dialog that starts server discovery and lists the servers it finds, so the user can pick
 * one. onCreateDialog inflates and binds the views and starts DiscoveryService; onCreateView wires
 * the adapter and observes DiscoveryViewModel. A DiscoveryReceiver, registered in onResume and
 * removed in onPause, turns local broadcasts into view model calls. Those calls post one-shot
 * events that switch between the animation, error and list views, add rows or show an error
 * message.
 */
package app.ui.connect.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DeviceDialogBinding;
import app.discovery.DiscoveryReceiver;
import app.model.ServerInfo;
import app.util.event.SingleEvent;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.discovery.DiscoveryService;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceDialogFragment extends DialogFragment
        implements DeviceAdapter.DeviceSelectListener {
    public DeviceDialogHost host;
    public DiscoveryViewModel viewModel;
    public DeviceDialogBinding binding;
    public BroadcastReceiver discoveryReceiver;

    /**
     * Each event is taken once; when take gives null the call returns, so replays don't add rows
     * twice.
     */
    public static void addDevice(DeviceAdapter adapter, SingleEvent<ServerInfo> event) {
        ServerInfo serverInfo = event.take();
        if (serverInfo == null) {
            return;
        }
        List<ServerInfo> devices = adapter.deviceList;
        // Uses contains, so a server that equals one already listed is not added again.
        if (devices.contains(serverInfo)) {
            return;
        }
        devices.add(serverInfo);
        // Refreshes the whole list after each single append.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the discovery state survives a configuration change of the
        // dialog.
        viewModel = new ViewModelProvider(this).get(DiscoveryViewModel.class);
        discoveryReceiver = new DiscoveryReceiver(viewModel);
        DeviceAdapter deviceAdapter = new DeviceAdapter();
        // The binding is created in onCreateDialog, which must run before this method or this line throws.
        binding.rvDevice.setAdapter(deviceAdapter);
        binding.rvDevice.setHasFixedSize(true);
        // Setting the listener enables clicks; DeviceAdapter.onClick casts it back to this
        // fragment to reach the host and dismiss.
        deviceAdapter.listener = this;

        LifecycleOwner owner = getViewLifecycleOwner();
        // Observers use the view lifecycle owner, so they are removed when the dialog's view is
        // destroyed.
        viewModel.stateEvent.observe(owner, this::onStateChanged);
        viewModel.deviceEvent.observe(owner, serverInfo -> addDevice(deviceAdapter, serverInfo));
        // A consumed or null error event passes null to setText.
        viewModel.errorEvent.observe(owner, error -> binding.tvErrorMessage.setText(error.take()));
        return binding.root;
    }

    @Override
    public void onPause() {
        // Taking the receiver off in onPause means broadcasts while the dialog is not in front
        // don't reach the view model.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()).getApplicationContext());
        BroadcastReceiver receiver = this.discoveryReceiver;
        // Unregister the receiver from every action it was registered for
        broadcastManager.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the actions the receiver handles: found, started, ended, error, not found and
        // Wi-Fi off.
        IntentFilter filter = new IntentFilter();
        filter.addAction("DISCOVERY_SERVER_FOUND");
        filter.addAction("DISCOVERY_CLIENT_STARTED");
        filter.addAction("DISCOVERY_CLIENT_ENDED");
        filter.addAction("DISCOVERY_CLIENT_ERROR");
        filter.addAction("DISCOVERY_SERVER_NOT_FOUND");
        filter.addAction("WIFI_OFF");

        // Registration happens on each resume and pairs with the unregister in onPause.
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity())).registerReceiver(discoveryReceiver, filter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses a Material builder with the app's rounded dialog style; the view is
        // inflated here rather than in onCreateView.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_device, null, false);
        // Bind the dialog views, reporting the first one that is missing
        int missingId = R.id.animation_view;
        LottieAnimationView animationView = (LottieAnimationView) view.findViewById(R.id.animation_view);
        if (animationView != null) {
            missingId = R.id.llError;
            LinearLayout llError = (LinearLayout) view.findViewById(R.id.llError);
            if (llError != null) {
                missingId = R.id.rvDevice;
                RecyclerView rvDevice = (RecyclerView) view.findViewById(R.id.rvDevice);
                if (rvDevice != null) {
                    missingId = R.id.tvErrorMessage;
                    TextView tvErrorMessage = (TextView) view.findViewById(R.id.tvErrorMessage);
                    if (tvErrorMessage != null) {
                        binding = new DeviceDialogBinding((FrameLayout) view, animationView, llError,
                                rvDevice, tvErrorMessage);
                        // view, title and icon of the dialog
                        dialog.setView(binding.root);
                        dialog.setTitle("Connect to Device");
                        dialog.setIcon(R.drawable.ic_connect);
                        setCancelable(true);
                        Dialog mDialog = getDialog();
                        if (mDialog != null) {
                            mDialog.setCancelable(true);
                        }

                        // Discovery starts each time the dialog is created, including when it is
                        // recreated.
                        Activity activity = requireActivity();
                        Intent intent = new Intent(activity, DiscoveryService.class);
                        intent.setAction("INTENT_START_DISCOVERY");
                        activity.startService(intent);

                        return dialog.create();
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public DeviceDialogFragment(DeviceDialogHost host) {
        this.host = host;
    }

    /**
     * For the fragment manager, which recreates the dialog after a configuration change or a
     * process restore; onAttach then takes the ControlsFragment in the container as the host.
     */
    public DeviceDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is looked up only when the no-argument constructor left it unset.
        if (host == null)
            host = (DeviceDialogHost) getParentFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Maps each state to one visible view: DISCOVERING shows the animation, DISCOVERED the list,
     * ERROR the error layout.
     */
    public final void onStateChanged(SingleEvent<DiscoveryViewModel.DiscoveryState> eventState) {
        DiscoveryViewModel.DiscoveryState state = eventState.take();
        if (state == null) {
            return;
        }

        DeviceDialogBinding binding = this.binding;
        RecyclerView recyclerView = binding.rvDevice;
        LottieAnimationView animationView = binding.animationView;

        Log.d("DeviceDialog", "state: " + state);
        boolean discovering = false;
        boolean error = false;
        boolean discovered = false;
        switch (state) {
            case DISCOVERING:
                discovering = true;
                break;
            case DISCOVERED:
                discovered = true;
                break;
            case ERROR:
                error = true;
                break;
        }

        // INVISIBLE rather than GONE keeps each view's space in the layout.
        this.binding.animationView.setVisibility(discovering ? View.VISIBLE : View.INVISIBLE);
        this.binding.llError.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
        this.binding.rvDevice.setVisibility(discovered ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Has no methods; it only types the host that DeviceAdapter.onClick casts to ControlsFragment.
     */
    public interface DeviceDialogHost {
    }
}
