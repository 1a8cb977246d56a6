package app.ui.connect.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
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

import androidx.appcompat.app.AlertController;
import androidx.recyclerview.widget.RecyclerView;

import app.databinding.DeviceDialogBinding;
import app.discovery.DiscoveryReceiver;
import app.model.ServerInfo;
import app.util.event.SingleEvent;

import b.m.k;
import b.m.y;
import b.o.a.a_2;

import com.airbnb.lottie.LottieAnimationView;
import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.discovery.DiscoveryService;

import c.d.a.a.w.b_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeviceDialogFragment extends b.k.d.c_2
        implements DeviceAdapter.DeviceSelectListener {
    public DeviceDialogHost host;
    public DiscoveryViewModel viewModel;
    public DeviceDialogBinding binding;
    public BroadcastReceiver discoveryReceiver;

    /**
     * Takes the one-shot event; an already consumed event yields null and is ignored.
     */
    public static void addDevice(DeviceAdapter adapter, SingleEvent<ServerInfo> event) {
        ServerInfo serverInfo = event.take();
        if (serverInfo == null) {
            return;
        }
        List<ServerInfo> devices = adapter.deviceList;
        // Duplicate servers are dropped by ServerInfo equality, so repeated broadcasts for one
        // device add one row.
        if (devices.contains(serverInfo)) {
            return;
        }
        devices.add(serverInfo);
        // Notifies the adapter of a data change so the new row is drawn.
        adapter.a.b();
    }

    @Override
    public View D(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to this fragment, and the receiver forwards broadcasts into it.
        viewModel = new y(this).a(DiscoveryViewModel.class);
        discoveryReceiver = new DiscoveryReceiver(viewModel);
        DeviceAdapter deviceAdapter = new DeviceAdapter();
        // The binding is created in e0, which must run before this method or this line throws.
        binding.rvDevice.setAdapter(deviceAdapter);
        binding.rvDevice.setHasFixedSize(true);
        deviceAdapter.listener = this;

        // Observers are tied to the view lifecycle owner, so they stop when the dialog view goes
        // away.
        k owner = u();
        viewModel.stateEvent.e(owner, this::onStateChanged);
        viewModel.deviceEvent.e(owner, serverInfo -> addDevice(deviceAdapter, serverInfo));
        viewModel.errorEvent.e(owner, error -> binding.tvErrorMessage.setText(error.take()));
        return binding.root;
    }

    @Override
    public void I() {
        a_2 broadcastManager = a_2.a(Objects.requireNonNull(i()).getApplicationContext());
        BroadcastReceiver receiver = this.discoveryReceiver;
        // Unregister the receiver from every action it was registered for
        synchronized (broadcastManager.b) {
            ArrayList<a_2.c_2> records = broadcastManager.b.remove(receiver);
            if (records != null) {
                // Walks backwards so removing entries does not shift the indexes still to visit.
                for (int recordIndex = records.size() - 1; recordIndex >= 0; recordIndex--) {
                    a_2.c_2 record = records.get(recordIndex);
                    record.d = true;
                    for (int actionIndex = 0; actionIndex < record.a.countActions(); actionIndex++) {
                        String action = record.a.getAction(actionIndex);
                        ArrayList<a_2.c_2> actionRecords = broadcastManager.c.get(action);
                        if (actionRecords != null) {
                            for (int entryIndex = actionRecords.size() - 1; entryIndex >= 0; entryIndex--) {
                                a_2.c_2 actionRecord = actionRecords.get(entryIndex);
                                if (actionRecord.b == receiver) {
                                    actionRecord.d = true;
                                    actionRecords.remove(entryIndex);
                                }
                            }
                            if (actionRecords.size() <= 0) {
                                broadcastManager.c.remove(action);
                            }
                        }
                    }
                }
            }
        }
        // The receiver is detached before the parent pause runs.
        super.I();
    }

    @Override
    public void J() {
        super.J();

        IntentFilter filter = new IntentFilter();
        filter.addAction("DISCOVERY_SERVER_FOUND");
        filter.addAction("DISCOVERY_CLIENT_STARTED");
        filter.addAction("DISCOVERY_CLIENT_ENDED");
        filter.addAction("DISCOVERY_CLIENT_ERROR");
        filter.addAction("DISCOVERY_SERVER_NOT_FOUND");
        filter.addAction("WIFI_OFF");

        a_2.a(Objects.requireNonNull(i())).b(discoveryReceiver, filter);
    }

    @Override
    public Dialog e0(Bundle savedInstanceState) {
        b_2 dialog = new b_2(T(), R.style.MyRounded_MaterialComponents_MaterialAlertDialog);
        View view = S().getLayoutInflater().inflate(R.layout.fragment_device, null, false);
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
                        AlertController.b_2 params = dialog.a_5;
                        params.q = binding.root;
                        params.p = 0;
                        params.r = false;
                        params.f = "Connect to Device";
                        params.c = R.drawable.ic_connect;
                        // The dialog may be dismissed by back press or touching outside.
                        d0 = true;
                        Dialog mDialog = g0;
                        if (mDialog != null) {
                            mDialog.setCancelable(true);
                        }

                        // Discovery starts as the dialog is built; results arrive as local
                        // broadcasts to the receiver.
                        Activity activity = S();
                        Intent intent = new Intent(activity, DiscoveryService.class);
                        intent.setAction("INTENT_START_DISCOVERY");
                        activity.startService(intent);

                        return dialog.a();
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
     * Shows exactly one of animation, error panel and device list; a consumed event changes
     * nothing.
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

        this.binding.animationView.setVisibility(discovering ? View.VISIBLE : View.INVISIBLE);
        this.binding.llError.setVisibility(error ? View.VISIBLE : View.INVISIBLE);
        this.binding.rvDevice.setVisibility(discovered ? View.VISIBLE : View.INVISIBLE);
    }

    public interface DeviceDialogHost {
    }
}
