/*
 * Runs one free Wi-Fi check as a scheduled worker: when the noSentinel check passes and hotspot
 * auto-login is enabled, it pings through CabinetRequest and, if that finds a hotspot or internet,
 * runs a HotspotRequest test. Results arrive through the two request listener interfaces. A
 * captive portal posts a free Wi-Fi notification, and every outcome, success or error, ends in
 * endJob. The request fields hold only the stage in flight.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;

import net.valnoria.mobilecabinet.MainActivity;
import net.valnoria.mobilecabinet.Notification;
import net.valnoria.mobilecabinet.net.CabinetRequest;
import net.valnoria.mobilecabinet.net.HotspotRequest;
import net.valnoria.mobilecabinet.preferences.Keys;

public class HotspotWorker implements Worker,
        CabinetRequest.OnCabinetBaseListener, HotspotRequest.Listener {

    private final WorkerCallback mListener;
    private final int mWorkerId;

    private CabinetRequest mCabinetRequest;
    private HotspotRequest mHotspotRequest;

    HotspotWorker(WorkerCallback listener, int id) {
        mListener = listener;
        mWorkerId = id;
    }

    @Override
    public boolean start(final Context context) {
        if (MainActivity.noSentinel() && Keys.isHotspotAutoLoginEnabled(context)) {
            mCabinetRequest = new CabinetRequest(this);
            mCabinetRequest.doFreeWifiPing();
            return true;
        }
        else if (null != mListener) {
            // When the preconditions fail, the worker only asks to be rescheduled without
            // reporting the job finished, and start returns false.
            mListener.reschedule(mWorkerId);
        }
        return false;
    }

    @Override
    public boolean cancel() {
        if (null != mHotspotRequest) {
            mHotspotRequest.cancel(true);
            mHotspotRequest = null;
        }
        // Only a running hotspot test is cancelled here; cancel always returns false.
        return false;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }

    /**
     * Common end of every callback path: drop both requests, report the job finished with false,
     * then ask the listener to reschedule this worker id.
     */
    private void endJob() {
        mCabinetRequest = null;
        mHotspotRequest = null;
        if (null != mListener) {
            mListener.onWorkerJobFinished(mWorkerId, false);
            mListener.reschedule(mWorkerId);
        }
    }

    @Override
    public void onCabinetRequestCancelled() {
        endJob();
    }

    @Override
    public void onCabinetFreeWifiPing(boolean hotspotOrInternet) {
        // The ping stage is over, so its request is released before the hotspot test starts or the
        // job ends.
        mCabinetRequest = null;
        if (hotspotOrInternet) {
            mHotspotRequest = new HotspotRequest(this);
            mHotspotRequest.doTest(true);
        }
        else {
            endJob();
        }
    }

    @Override
    public void onCabinetInvalidToken() {
        endJob();
    }

    @Override
    public void onCabinetError(String message) {
        endJob();
    }

    @Override
    public Context getContext() {
        return (null != mListener) ? mListener.getContext() : null;
    }

    @Override
    public void onHotspotError(String message, boolean followup) {
        endJob();
    }

    @Override
    public void onHotspotUnexpectedResponse() {
        endJob();
    }

    @Override
    public void onHotspotUnready() {
        endJob();
    }

    @Override
    public void onHotspotHaveInternet(boolean login) {
        endJob();
    }

    @Override
    public void onHotspotPortal() {
        // The notification needs a context taken from the listener; with no listener or no context
        // the job still ends, without notifying.
        if (null != mListener) {
            Context context = mListener.getContext();
            if (null != context) {
                Notification.notifyFreeWifi(context);
            }
        }
        endJob();
    }

    @Override
    public void onHotspotStatus(HotspotRequest.Statistics stats) {
        endJob();
    }

    @Override
    public void onHotspotTrialEnd() {
        endJob();
    }

    @Override
    public void onHotspotLoggedOut() {
        endJob();
    }

    @Override
    public void onHotspotRequestCancelled() {
        endJob();
    }

}
