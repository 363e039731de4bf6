/*
 * Runs network diagnostics for one call on a worker thread. It snapshots Wi-Fi signal, last
 * location, time and IP address, starts a ping to the destination, then runs a native traceroute
 * that reports back through the two private setters. After the ping finishes, run() blocks until a
 * call id, a chosen star index and a traceroute outcome are all present, then queues a
 * NetworkDiagnosticInfo and triggers sending. The call id and star index arrive from other threads
 * while run() waits.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;

import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.services.SupportService;
import net.valnoria.mobilecabinet.services.WorkerJobService;
import net.valnoria.mobilecabinet.sip.CallEvaluationFragment;

public class TracerouteThread extends Thread implements PingThread.OnPingResultListener {
    static {
        // Loads the native library that provides callTraceroute before any instance can run.
        System.loadLibrary("traceroute");
    }

    private final Context mContext;
    private final SupportService mService;
    private final String mDestHost;
    private final String mApName;
    private final String mApMac;
    private String mCallId;
    /**
     * Starts as pending; run() treats pending as not yet answered and STAR_NOT_CHOSEN as a request
     * to discard the results.
     */
    private int mStarIndex;

    private int mRssi;
    private double mLatitude;
    private double mLongitude;
    private String mIpAddress;
    private long mTime;
    private ArrayList<String> mPingInfo;
    private String mTracerouteErrorMessage;
    private TracerouteInfo mTracerouteInfo;

    public TracerouteThread(Context context, SupportService service, String destHost, String apName, String apMac) {
        mContext = context;
        mService = service;
        mDestHost = destHost;
        mApName = apName;
        mApMac = apMac;
        mStarIndex = CallEvaluationFragment.STAR_INDEX_PENDING;
    }

    public void setCallId(String callId) {
        mCallId = callId;
    }

    public boolean hasCallId() {
        return mCallId != null;
    }

    public void setStarIndex(int starIndex) {
        // Only this setter wakes the waiting loop, so the call id has to be set before the star
        // index. It is set under the lock that run() checks it under before waiting.
        synchronized (this) {
            mStarIndex = starIndex;
            notify();
        }
    }

    @Override
    public void onPingInfoReady(ArrayList<String> pingInfo) {
        // Ping results are stored as delivered; if the ping fails nothing is stored and mPingInfo
        // stays null in the report.
        mPingInfo = pingInfo;
    }

    @Override
    public void onPingFailure(String error) {
    }

    private void collectInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // RSSI falls back to 0 when there is no Wi-Fi service, and latitude and longitude stay 0.0
        // when no last location is found.
        mRssi = wifiManager != null ? wifiManager.getConnectionInfo().getRssi() : 0;
        Location location = WifiReceiver.getLastLocation(mContext);
        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
        mTime = System.currentTimeMillis();
        mIpAddress = MACKeeper.getIpAddress();
    }

    /** @noinspection unused*/ // Вызывается из JNI-кода
    private void setTracerouteError(String errorMessage) {
        mTracerouteErrorMessage = errorMessage;
    }

    /** @noinspection unused*/ // Вызывается из JNI-кода
    private void setTracerouteInfo(TracerouteInfo info) {
        mTracerouteInfo = info;
    }

    @Override
    public void run() {
        collectInfo();

        // The ping runs alongside the blocking native traceroute; the join below ensures ping
        // results are in before the report is built.
        PingThread pingThread = new PingThread(this, mDestHost, 4);
        pingThread.start();

        // The boolean result is ignored; the outcome is taken from whichever setter the native
        // side called.
        callTraceroute(mDestHost);

        try {
            pingThread.join();
        } catch (InterruptedException ignores) {
        }

        // Leaves only after a report is queued or the rating was not chosen; otherwise it blocks
        // until notified.
        while (true) {
            if ((mCallId != null)
                    && (CallEvaluationFragment.STAR_INDEX_PENDING != mStarIndex)
                    && (mTracerouteErrorMessage != null || mTracerouteInfo != null)) {
                if (CallEvaluationFragment.STAR_NOT_CHOSEN == mStarIndex) {
                    // Не посылать данные об остановленной диагностике и не препятствовать этому
                    return;
                }

                NetworkDiagnosticInfo networkDiagnosticInfo = new NetworkDiagnosticInfo(mRssi, mLatitude, mLongitude, mTime, mIpAddress,
                        mApName, mApMac, mCallId, mStarIndex, mPingInfo, mTracerouteErrorMessage, mTracerouteInfo);
                // Sending is triggered only if the queue accepted the entry; older platforms send
                // through the service directly, newer ones through a scheduled job.
                if (NetworkDiagnosticInfoQueue.updateQueue(mContext, networkDiagnosticInfo)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (mService != null) {
                            mService.sendNetworkDiagnosticInfo();
                        }
                    } else {
                        WorkerJobService.scheduleNetworkDiagnosticInfoSendJob(mContext);
                    }
                }
                break;
            }

            // After any wakeup the conditions above are checked again. A star index set since that
            // check has already notified, so there is no wait for it.
            synchronized (this) {
                try {
                    if (mCallId == null || CallEvaluationFragment.STAR_INDEX_PENDING == mStarIndex
                            || (mTracerouteErrorMessage == null && mTracerouteInfo == null))
                        wait();
                } catch (InterruptedException ignores) {
                }
            }
        }
    }

    /**
     * Blocks the calling thread until the traceroute finishes; results arrive through
     * setTracerouteInfo or setTracerouteError.
     */
    private native boolean callTraceroute(String destHost);
}
