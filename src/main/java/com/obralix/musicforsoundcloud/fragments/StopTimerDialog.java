/*
 * Shows a dialog where a switch and a 0–120 minute slider set a stop deadline held by a
 * TimerListener, while a once-a-second Handler countdown updates the slider and label. The
 * deadline lives in the listener as an elapsedRealtime value, with 0 meaning none, and the dialog
 * only mirrors it. onStart rebuilds the countdown from it, and onStop stops local ticking without
 * touching it. Dragging the slider clears the deadline on touch and sets a new one on release, and
 * turning the switch off clears it. setTimerListener must be called before the dialog shows,
 * because these paths read or write the listener.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;

import java.util.Locale;

/**
 * Dialog that enables the user to start or stop a stop timer
 */
public class StopTimerDialog extends DialogFragment {

    private SeekBar timerSeekBar;

    private TimerListener timerListener;

    private TextView timerLabel;
    private Switch durationSwitch;
    private Handler handler = new Handler();

    /**
     * A local copy that drops 1000 per tick and can drift from the real deadline; restoreCountdown
     * syncs it again from the listener.
     */
    long remainingMillis = 0;
    boolean timerRunning = false;

    /**
     * Each tick removes one second, and the slider shows whole minutes left: 125000 becomes
     * 124000, giving slider 2 and label 02:04. The label is set after setProgress so the mm:ss
     * text replaces the minutes text the slider listener writes.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            remainingMillis = remainingMillis - 1000;

            timerSeekBar.setProgress((int) (remainingMillis / (60 * 1000)));
            timerLabel.setText(formatTime(remainingMillis));

            if (remainingMillis <= 0) {
                timerLabel.setText(R.string.default_position);
                timerRunning = false;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private long computeDeadline(int sliderTimerValue) {
        // Uses elapsedRealtime, so wall-clock changes do not move the deadline. For example, 30
        // minutes gives now + 1,800,000 ms; 120 minutes gives 7,200,000, which fits in an int.
        return SystemClock.elapsedRealtime() + sliderTimerValue * 60 * 1000;
    }

    private void cancelCountdown() {
        // Does nothing when no countdown is running.
        if (timerRunning) {
            handler.removeCallbacks(countdownTask);
            timerRunning = false;
            remainingMillis = 0;
        }
    }

    private void startCountdown(long millis) {
        remainingMillis = millis;
        timerRunning = true;
        // Each call posts a new task; the callers cancel first (onStartTrackingTouch before
        // release, onStop before onStart) so only one tick chain runs.
        handler.postDelayed(countdownTask, 1000);
    }

    private String formatTime(long timeInMillis) {
        // Minutes are not wrapped at 60: 125000 gives "02:05", and 7,200,000 gives "120:00".
        long minutes = timeInMillis / (60 * 1000);
        long seconds = (timeInMillis / 1000) % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void restoreCountdown() {
        // sync local remainingMillis with the deadline held by the listener
        long remaining = remainingTime();
        // A running timer opens with the switch on, so its countdown shows and can be turned off.
        durationSwitch.setChecked(remaining > 0);
        // Comes after setChecked because turning the switch on resets the slider to 0.
        timerSeekBar.setProgress((int) remaining / (60 * 1000));
        timerLabel.setText(formatTime(remaining));
        if (remaining > 0) {
            startCountdown(remaining);
        }
    }

    private long remainingTime() {
        long remainingTimeInMillis = 0;
        long deadline = timerListener.getDeadline();
        // A deadline of 0 or one already past gives 0; a deadline 5000 ms ahead gives 5000.
        if (deadline > 0) {
            long diff = deadline - SystemClock.elapsedRealtime();
            remainingTimeInMillis = diff > 0 ? diff : 0;
        }
        return remainingTimeInMillis;
    }

    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    /**
     * Called when the dialog is first opened
     * @param savedInstanceState The instance state save bundle.
     * @return The dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_stop_timer, null);
        timerSeekBar = (SeekBar) v.findViewById(R.id.sb_timer);
        timerSeekBar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        timerSeekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        // Each slider step is one minute, up to two hours.
        timerSeekBar.setMax(120);
        timerLabel = (TextView) v.findViewById(R.id.tv_timer);
        RelativeLayout timerLayout = (RelativeLayout) v.findViewById(R.id.rl_timer);
        durationSwitch = (Switch) v.findViewById(R.id.sw_duration);
        durationSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        durationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                timerLabel.setText(R.string.default_position);
                // Turning the switch on only shows a slider reset to 0; no deadline is set until
                // the slider is released.
                if (isChecked) {
                    timerLayout.setVisibility(View.VISIBLE);
                    timerSeekBar.setProgress(0);
                } else {
                    timerListener.setDeadline(0);
                    timerLayout.setVisibility(View.GONE);
                    cancelCountdown();
                }
            }
        });
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, the label shows whole minutes as a bare number.
                if (progress == 0) {
                    timerLabel.setText(R.string.default_position);
                } else {
                    timerLabel.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Clearing on touch means a drag never leaves the old deadline or countdown
                // running.
                timerListener.setDeadline(0);
                cancelCountdown();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();

                // Releasing at 0 leaves no deadline. Otherwise the deadline and countdown come
                // from the same value; 45 gives 2,700,000 ms.
                if (progress == 0) {
                    timerListener.setDeadline(0);
                } else {
                    timerListener.setDeadline(computeDeadline(progress));
                    startCountdown(progress * 60 * 1000);
                }
                timerLabel.setText(String.valueOf(progress));
            }
        });
        // Not cancelable by back or outside taps, so the button is the way to close it.
        builder.setView(v).setCancelable(false).setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the dialog becomes visible, so the countdown picks up from the listener's
        // deadline.
        restoreCountdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops only the local ticking; the deadline stays in the listener for onStart to restore.
        cancelCountdown();
    }

    /**
     * remainingTime treats getDeadline as an elapsedRealtime time in milliseconds, with 0 meaning
     * no timer.
     */
    public interface TimerListener {
        void setDeadline(long deadline);
        long getDeadline();
    }
}
