/*
 * Wires the driving screen's buttons and two seek bars to a fragment-scoped ControlsViewModel and
 * an activity-scoped HomeViewModel. Seek bar moves go through onProgressChanged into the view
 * model's verticalValue and horizontalValue, and their observers copy them into the shared
 * moveValue and steerValue. Releasing a bar recentres it to 0. Button taps set request flags in
 * the view model; the fragment observes each flag, acts on it and resets it to false, and most
 * taps also trigger a short vibration. onViewCreated sets up the models and binding, so every
 * handler below depends on it having run first.
 */
package app.controls.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import app.rc.car.client.databinding.ControlsFragmentBinding;
import app.ui.HomeViewModel;
import app.ui.connect.device.DeviceDialogFragment;
import app.ui.connect.theme.ThemeDialogFragment;

import com.github.telrilix.rccarclient.R;
import com.github.telrilix.rccarclient.widget.ControlsSeekBar;

public class ControlsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, DeviceDialogFragment.DeviceDialogHost {
    public ControlsViewModel viewModel;

    public HomeViewModel sharedViewModel;

    public ControlsFragmentBinding binding;

    public ControlsFragment() {
        super(R.layout.fragment_controls);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the activity, so this instance is shared with anything else in the activity;
        // the ControlsViewModel below is scoped to this fragment only.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
        viewModel = new ViewModelProvider(this).get(ControlsViewModel.class);
        // The sensor manager is handed to the view model on each view creation, because the view
        // model has no Context of its own to look it up.
        viewModel.sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
        binding = ControlsFragmentBinding.bind(view);

        binding.buttonTheme.setOnClickListener(v -> viewModel.requestTheme());
        binding.buttonConnect.setOnClickListener(v -> viewModel.requestConnect());
        binding.toggleAccelerometer.setOnClickListener(v -> viewModel.toggleAccelerometer());
        // The horn sounds for as long as the finger stays down. Returning false leaves the event
        // unconsumed, so the button's own touch handling still runs.
        binding.buttonHorn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    sharedViewModel.startHorn();
                    viewModel.requestVibrate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sharedViewModel.stopHorn();
                    break;
            }

            return false;
        });

        // Both bars work in the range -3 to 3 (seven steps) and start centred at 0, the value that
        // onStopTrackingTouch also restores.
        binding.verticalSeekBar.setMinValue(-3);
        binding.verticalSeekBar.setMaxValue(3);
        binding.verticalSeekBar.setProgressValue(0);
        binding.verticalSeekBar.setOnSeekBarChangeListener(this);

        binding.horizontalSeekBar2.setMinValue(-3);
        binding.horizontalSeekBar2.setMaxValue(3);
        binding.horizontalSeekBar2.setProgressValue(0);
        binding.horizontalSeekBar2.setOnSeekBarChangeListener(this);

        LifecycleOwner lifecycle = getViewLifecycleOwner();
        sharedViewModel.connected.observe(lifecycle, this::onConnectedChanged);
        // A resource id of 0 clears the tint instead of resolving a colour.
        viewModel.connectTint.observe(lifecycle, id -> binding.buttonConnect.setBackgroundTintList(
                id != 0 ? ColorStateList.valueOf(ContextCompat.getColor(binding.buttonConnect.getContext(), id)) : null
        ));
        viewModel.accelerometerTint.observe(lifecycle, id -> binding.toggleAccelerometer.setBackgroundTintList(
                id != 0 ? ColorStateList.valueOf(ContextCompat.getColor(binding.toggleAccelerometer.getContext(), id)) : null
        ));
        // The view model outlives the view, and LiveData redelivers its latest value to a new
        // observer. The request handlers therefore reset their flag to false after acting, so a
        // recreated view does not act on the same request again.
        viewModel.themeRequest.observe(lifecycle, this::onThemeRequested);
        viewModel.connectRequest.observe(lifecycle, this::onConnectRequested);
        viewModel.horizontalValue.observe(lifecycle, this::onHorizontalValueChanged);
        viewModel.verticalValue.observe(lifecycle, this::onVerticalValueChanged);
        viewModel.accelerometerEnabled.observe(lifecycle, this::onAccelerometerChanged);
        viewModel.vibrateRequest.observe(lifecycle, this::onVibrateRequested);
    }

    /**
     * Forwards the vertical bar's step to the shared model, which needs no UI change here.
     */
    public void onVerticalValueChanged(Integer value) {
        sharedViewModel.moveValue.setValue(value);
    }

    public void onAccelerometerChanged(Boolean enabled) {
        if (enabled == null)
            return;

        // While tilt control is on, the sensor's steps reach this bar through horizontalValue and
        // onHorizontalValueChanged. Turning it off sets steering back to 0 both in the model and
        // on the bar before unlocking it.
        if (enabled)
            binding.horizontalSeekBar2.lock();
        else {
            viewModel.horizontalValue.setValue(0);
            binding.horizontalSeekBar2.setProgressValue(0);
            binding.horizontalSeekBar2.unlock();
        }
    }

    public void onVibrateRequested(Boolean request) {
        if (request) {
            Vibrator vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
            // From API 26 a VibrationEffect one-shot is used; older devices use the plain
            // millisecond call. Both give a 100 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(100);

            // postValue applies the reset on a later main-thread pass instead of inside this
            // observer call.
            viewModel.vibrateRequest.postValue(false);
        }
    }

    public void onConnectedChanged(Boolean connected) {
        // Drives the connect button's tint through connectTint, whose observer above turns the
        // colour resource into a tint.
        if (connected)
            viewModel.connectTint.setValue(R.color.accent);
        else
            viewModel.connectTint.setValue(R.color.gray);
    }

    public void onThemeRequested(Boolean request) {
        if (request) {
            new ThemeDialogFragment().show(requireActivity().getSupportFragmentManager(), "SelectThemeDialog");
            viewModel.themeRequest.setValue(false);
        }
    }

    public void onConnectRequested(Boolean request) {
        if (request) {
            // The one button toggles: while connected it calls reset on the shared model,
            // otherwise it opens the device picker with this fragment as its host.
            if (sharedViewModel.connected.getValue())
                sharedViewModel.reset();
            else
                new DeviceDialogFragment(this).show(requireActivity().getSupportFragmentManager(), "SelectDevice");
            viewModel.connectRequest.setValue(false);
        }

    }

    public void onHorizontalValueChanged(Integer value) {
        // Updates the bar as well as the shared model, because tilt-driven values arrive here
        // without the user touching the bar.
        binding.horizontalSeekBar2.setProgressValue(value);
        sharedViewModel.steerValue.setValue(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MutableLiveData<Integer> liveData = null;
        // Both bars share this listener, so the view id selects which LiveData receives the step;
        // an unknown id changes nothing.
        switch (seekBar.getId()) {
            case R.id.vertical_seek_bar:
                liveData = viewModel.verticalValue;
                break;
            case R.id.horizontal_seek_bar_2:
                liveData = viewModel.horizontalValue;
                break;
        }
        if (liveData != null)
            liveData.setValue(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Letting go of either bar springs it back to 0, so steering and throttle stop once the
        // finger lifts.
        ControlsSeekBar csb = null;
        switch (seekBar.getId()) {
            case R.id.vertical_seek_bar:
                csb = binding.verticalSeekBar;
                break;
            case R.id.horizontal_seek_bar_2:
                csb = binding.horizontalSeekBar2;
                break;
        }

        if (csb != null)
            csb.setProgressValue(0);
    }
}
