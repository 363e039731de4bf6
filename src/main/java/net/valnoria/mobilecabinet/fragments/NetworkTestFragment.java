/*
 * Shows the state of a network test run by NetworkTestService and lets the user start the test or
 * open its results. While the fragment is resumed, a local broadcast receiver listens for BC_STATE
 * announcements. It passes each one's progress and optional NetworkTestInfo to formatView, which
 * switches the button and description between the not-started, running and finished layouts.
 * Resuming asks the service for its current state so the view catches up, and pausing unregisters
 * the receiver and tells the service that no GUI is attached.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.NetworkTestInfo;
import net.valnoria.mobilecabinet.services.NetworkTestService;

public class NetworkTestFragment extends BaseFragment {

    /**
     * Has two roles: it starts the test while idle and opens the results dialog once the test is
     * finished. formatView replaces its style and click listener on each state change.
     */
    private Button mButton;
    private TextView mTextViewStateDescription;
    /**
     * Non-null only between onResume and onPause, where the same instance is registered and then
     * unregistered.
     */
    private NetworkTestStateReceiver mNetworkTestStateReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containers,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_test, containers, false);
        initBaseView(view, savedInstanceState);

        mTextViewStateDescription = view.findViewById(R.id.test_state);
        mButton = view.findViewById(R.id.button_start_test);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            // Listen to state announces
            mNetworkTestStateReceiver = new NetworkTestStateReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NetworkTestService.BC_STATE);
            // Registered before the state request is sent, so the broadcast the service sends in
            // answer finds a receiver.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(mNetworkTestStateReceiver, intentFilter);

            // Reflect current state
            context.startService(new Intent(context, NetworkTestService.class)
                    .putExtra(NetworkTestService.COMMAND_GET_STATE, 0));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final Context context = getContext();
        if (context != null) {
            // Stop listening
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(mNetworkTestStateReceiver);
            // Cleared so no stale receiver is kept; the next onResume creates a fresh one.
            mNetworkTestStateReceiver = null;

            // Stop GUI related attributes passing
            context.startService(new Intent(context, NetworkTestService.class)
                    .putExtra(NetworkTestService.COMMAND_NOTIFY_NO_GUI, 0));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both steps go through the host listener; without one, no location client is created and
        // no permission is asked for.
        if (mListener != null) {
            // Create location provider
            mListener.createFusedLocationProviderClient();
            // Request location permission
            mListener.getLocationPermission(this, R.string.permission_rationale_location2);
        }
    }

    /**
     * Maps a progress value to one of four layouts. A value of 0 shows the start button and
     * description, and any other value below 100, negatives included, shows the progress bar. A
     * value of 100 or more without info shows a full progress bar, and with info it turns the
     * button into a link to the results. For example, progress 42 shows progress 42 and the wait
     * text and leaves the button as it was.
     */
    private void formatView(int progress, NetworkTestInfo info) {
        if (progress == 0) {
            // Not started
            mButton.setBackgroundResource(R.drawable.small_button);
            mButton.setTextAppearance(getContext(), R.style.SmallButton);
            mButton.setTypeface(null, Typeface.BOLD);
            mButton.setText(R.string.text_start_test);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNetworkTestService();
                }
            });
            showProgress(false);
            mTextViewStateDescription.setText(R.string.net_test_description);
            mTextViewStateDescription.setGravity(Gravity.FILL);
            mTextViewStateDescription.setVisibility(View.VISIBLE);
        } else if (progress < 100) {
            // In progress
            showProgress(true, progress);
            mTextViewStateDescription.setText(R.string.test_state_wait);
            mTextViewStateDescription.setGravity(Gravity.FILL);
            mTextViewStateDescription.setVisibility(View.VISIBLE);
        } else {
            // Complete
            if (info == null) {
                // Complete without data
                showProgress(true, 100);
            } else {
                // Finished with data
                mButton.setBackgroundResource(android.R.color.transparent);
                mButton.setTextAppearance(getContext(), R.style.LittleButton);
                mButton.setTypeface(null, Typeface.NORMAL);
                mButton.setText(R.string.test_state_finish);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click builds a new dialog over the info captured from the broadcast
                        // that produced this layout.
                        new NetworkTestDataFragment(info).show(getFragmentManager(),
                                                               "net_test_data"); }
                });
                showProgressAndForm(true, 100, true);
            }
            // Hidden in both complete cases; the two earlier branches make it visible again.
            mTextViewStateDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing without a listener. When offline, it alerts the user instead of starting.
     * Otherwise the listener's test config is sent as the COMMAND_START_TEST extra.
     */
    private void startNetworkTestService() {
        if (mListener == null) {
            return;
        }

        // Check if connected to the network
        if (!mListener.getConnectState().hasConnection()) {
            alertUser(R.string.cant_proceed, R.string.status_no_connection);
            return;
        }

        // Start network test service
        final Context context = getContext();
        if (context != null) {
            context.startService(new Intent(context, NetworkTestService.class)
                    .putExtra(NetworkTestService.COMMAND_START_TEST, mListener.getNetworkTestConfig()));
        }
    }

    private class NetworkTestStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkTestService.BC_STATE.equals(intent.getAction())) {
                // A missing progress extra reads as 0, which shows the not-started layout.
                final int progress = intent.getIntExtra(NetworkTestService.KEY_PROGRESS, 0);
                // Info is read only when the extra is present. Otherwise formatView gets null,
                // which at 100 or more keeps the progress bar instead of the results button.
                if (intent.hasExtra(NetworkTestService.KEY_NETWORK_TEST_INFO)) {
                    final NetworkTestInfo info =
                            intent.getParcelableExtra(NetworkTestService.KEY_NETWORK_TEST_INFO);
                    formatView(progress, info);
                } else {
                    formatView(progress, null);
                }
            }
        }
    }
}
