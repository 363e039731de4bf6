/*
 * Shows the current free Wi-Fi session from the listener's ConnectState: uptime, bytes in and out
 * and, when a limit applies, the session time left. Every status refresh goes through
 * sendFreeWifiStatusRequest, which throttles calls to mListener.hotspotStatus() by the time of the
 * last request. onUpdateState returns to the main free Wi-Fi fragment when the connection is gone.
 * Otherwise it either requests new status or repaints from the stored state. Logout is confirmed
 * in a NoticeDialogFragment, and a positive answer revokes authorization, logs out and returns to
 * the main fragment.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.ConnectState;

public class FreeWifiStatusFragment extends BaseFreeWifiFragment {

    /**
     * A tap on the status box refreshes at most once every 15 seconds.
     */
    private static final long MIN_STATUS_UPDATE_INTERVAL = 15000;
    /**
     * Automatic refreshes from onUpdateState, and from onReplace with a null parameter, happen at
     * most once a minute.
     */
    private static final long LONG_STATUS_UPDATE_INTERVAL = 60000;

    private TextView mUptimeView;
    private TextView mBytesInView;
    private TextView mBytesOutView;
    private TextView mSessionTimeLeftView;
    private View mTrialSectionLayout;
    /**
     * Wall-clock milliseconds of the last sent request. It starts at 0, so the first request
     * always passes the throttle.
     */
    private long mLastStatusRequestTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_freewifi_status,
                container, false);
        initBaseView(view, savedInstanceState);

        mUptimeView = view.findViewById(R.id.value_uptime);
        mBytesInView = view.findViewById(R.id.value_bytes_in);
        mBytesOutView = view.findViewById(R.id.value_bytes_out);
        mSessionTimeLeftView = view.findViewById(R.id.value_session_time_left);
        mTrialSectionLayout = view.findViewById(R.id.trial_section);

        view.findViewById(R.id.status_box).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendFreeWifiStatusRequest(MIN_STATUS_UPDATE_INTERVAL);
                    }
                });

        view.findViewById(R.id.button_map).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != mListener) {
                            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                                    FreeWifiMapFragment.class, FreeWifiStatusFragment.class);
                        }
                    }
                });
        view.findViewById(R.id.button_feedback).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != mListener) {
                            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                                    FreeWifiFeedbackFragment.class, FreeWifiStatusFragment.class);
                        }
                    }
                });
        view.findViewById(R.id.button_logout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fragmentManager = getFragmentManager();
                        if (null != fragmentManager) {
                            // Logout needs confirmation first; the dialog gets this fragment's tag
                            // together with its message and button strings.
                            NoticeDialogFragment
                                    .newInstance(FreeWifiStatusFragment.this.getTag(),
                                            R.string.text_confirm_freewifi_exit,
                                            R.string.text_exit)
                                    .show(fragmentManager, "exitFreeWifiDialog");
                        }
                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume the view is repainted from the stored state, without a new request.
        updateFreeWifiInformation();
    }

    private boolean sendFreeWifiStatusRequest(long interval) {
        long timeNow = System.currentTimeMillis();
        // Example: with interval 15000 and the last request 10000 ms ago, 10000 < 15000, so the
        // method returns false and nothing is sent. An interval of 0 passes unless the clock has
        // moved backwards.
        if (timeNow - mLastStatusRequestTime < interval) {
            return false;
        }

        // The time is stamped before the request, so repeated taps within the interval are
        // dropped.
        mLastStatusRequestTime = timeNow;

        // The request goes through the listener; its results are read later from ConnectState.
        mListener.hotspotStatus();
        return true;
    }

    @Override
    public void onFreeWifiTrialEnd() {
        alertUser(R.string.trial_end);
    }

    @Override
    public void onNoticeDialogPositiveClick(Object parameter) {
        // Authorization is revoked first, then the hotspot logout runs, then the main fragment is
        // shown.
        mListener.getConnectState().revokeAuthorization();
        mListener.hotspotLogout();

        setFreeWifiMainFragment();
    }

    @Override
    public Object onReplace(boolean save, Object parameter) {
        if (save) {
            // A null parameter uses the one-minute throttle. Any non-null parameter uses 0, which
            // requests status right away.
            sendFreeWifiStatusRequest(null == parameter ?
                    LONG_STATUS_UPDATE_INTERVAL : 0);
        }

        return null;
    }

    @Override
    public void onUpdateState() {
        super.onUpdateState();

        if (null != mListener) {
            if (!mListener.getConnectState().isConnectedToFreeWifi()) {
                setFreeWifiMainFragment();
            } else {
                // When the throttle blocks a request, the already stored state is shown instead.
                if (!sendFreeWifiStatusRequest(LONG_STATUS_UPDATE_INTERVAL)) {
                    updateFreeWifiInformation();
                }
            }
        }
    }

    private void updateFreeWifiInformation() {
        Context context = getContext();
        if (null != context) {
            Resources resources = context.getResources();
            ConnectState connectState = mListener.getConnectState();

            mUptimeView.setText(Utils.formatSeconds(resources, connectState.getUptime()));
            mBytesInView.setText(Utils.formatBytes(resources, connectState.getBytesIn()));
            mBytesOutView.setText(Utils.formatBytes(resources, connectState.getBytesOut()));

            int secondsLeft = connectState.getSessionTimeLeft();
            // Zero seconds left hides the whole trial section; any other value shows it with the
            // formatted time.
            if (0 == secondsLeft) {
                mTrialSectionLayout.setVisibility(View.GONE);
            } else {
                mTrialSectionLayout.setVisibility(View.VISIBLE);
                mSessionTimeLeftView.setText(Utils.formatSeconds(resources, secondsLeft));
            }
        }

        // The signal level is refreshed even when no context was available for the other fields.
        updateSignalLevelInformation();
    }

    private void setFreeWifiMainFragment() {
        if (null != mListener) {
            // A null back link leaves the main fragment with no back target.
            mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI,
                    FreeWifiMainFragment.class, null);
        }
    }
}
