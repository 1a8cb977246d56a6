/*
 * Shows the controls screen and forwards its input to a TCPService bound to the selected device.
 * Creation applies the saved theme, inflates the layout and observes the view model. A device
 * change binds or unbinds the service, and steer, move and horn changes become commands. The
 * ServiceConnection callbacks keep tcpService, serviceBound and the view model's connected flag in
 * step. Every send is guarded by serviceBound, so input arriving before the bind completes is
 * dropped.
 */
package com.github.telrilix.rccarclient.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.github.telrilix.rccarclient.databinding.ActivityMainBinding;
import app.model.ParcelableServerInfo;
import app.model.ServerInfo;
import app.ui.HomeViewModel;
import app.controls.ui.ControlsFragment;
import com.github.telrilix.rccarclient.input.InputController;
import app.util.event.SingleEvent;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.tcp.TCPService;

public class MainActivity extends AppCompatActivity implements InputController.Listener {

    public HomeViewModel viewModel;

    public ActivityMainBinding binding;

    public TCPService tcpService;
    public boolean serviceBound;

    public InputController inputController;

    /**
     * Android calls these on the main thread, which lets them use setValue on the connected
     * LiveData.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to TCPService, cast the IBinder and get the service instance
            TCPService.LocalBinder binder = (TCPService.LocalBinder) service;
            tcpService = binder.getService();
            serviceBound = true;
            viewModel.connected.setValue(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when a bound service is lost, not after unbindService.
            tcpService = null;
            serviceBound = false;
            viewModel.connected.setValue(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "SharedPrefs", MODE_PRIVATE);

        // 0 selects light mode, 1 selects dark mode, and 2 or any other value follows the system.
        int appTheme = sharedPreferences.getInt("appTheme", 2);

        switch (appTheme) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The provider is scoped to this activity, so the same view model survives configuration
        // changes.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);

        // LiveData hands its current value to a new observer once it starts, so a recreated
        // activity binds again to a device that is already selected.
        viewModel.getSelectedDevice().observe(this, this::onDeviceChanged);

        // Each field goes to the car as its own command: steer, move and horn. Keep these observers
        // in step with HomeViewModel.
        viewModel.getSteerValue().observe(this, this::onSteerChanged);

        viewModel.getMoveValue().observe(this, this::onMoveChanged);

        viewModel.getHornEvent().observe(this, this::onHornChanged);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding again would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ControlsFragment())
                    .commit();
        }
    }

    /**
     * A null device unbinds. Otherwise the device is wrapped as a parcelable under the extra
     * "device", and BIND_AUTO_CREATE creates the service if needed. The connection completes later
     * through serviceConnection.
     */
    public void onDeviceChanged(ServerInfo device) {
        if (device == null) {
            unbindTcpService();
        } else {
            Intent intent = new Intent(this, TCPService.class);
            intent.putExtra("device", new ParcelableServerInfo(device));
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void onHornChanged(SingleEvent<Boolean> event) {
        // A null result sends nothing. true sends "horn" with "start" and false sends "stop", in
        // both cases only while bound.
        Boolean start = event.take();
        if (start != null)
            if (start) {
                if (serviceBound)
                    tcpService.send("horn", "start");
            }
            else {
                if (serviceBound)
                    tcpService.send("horn", "stop");
            }
    }

    @Override public void onPause()
    {
        inputController.start();
        super.onPause();
    }

    @Override public void onResume()
    {
        Log.d("MainActivity", "onResume");
        // A new controller is created on each resume, with this activity as both its context and
        // its listener.
        inputController = new InputController(this, this);
        inputController.start();
        super.onResume();
    }

    @Override public void onDestroy()
    {
        // The connection goes with this activity; a recreated one binds again to the selected
        // device.
        unbindTcpService();
        super.onDestroy();
    }

    /**
     * The value goes out as an int, for example 5 becomes send("move", 5).
     */
    public void onMoveChanged(int val) {
        if(serviceBound)
            tcpService.send("move", val);
    }

    public final void showToast(String message) {

        // The application context is used and the toast is placed at the top centre.
        Toast custom = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        custom.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        custom.show();
    }
    public void onSteerChanged(int val) {
        if(serviceBound)
            tcpService.send("steer", val);
    }

    /**
     * unbindService throws if nothing is bound, hence the guard. The flag is cleared here because
     * onServiceDisconnected does not run on unbind.
     */
    public void unbindTcpService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
