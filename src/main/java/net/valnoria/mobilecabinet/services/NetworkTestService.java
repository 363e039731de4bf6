/*
 * Runs a one-shot network test as a started service and stops itself when done. The stages run in
 * the order of the STATE constants: ping the default gateway, ping an internet address, run a
 * speed test, scan Wi-Fi access points, then finish. Each stage's asynchronous callback (ping
 * listener, speed test handler or scan receiver) calls startNextStage for the next one.
 * finishTests bundles the gathered fields into a NetworkTestInfo, queues it and triggers its
 * upload. Alongside, ProgressPosterThread broadcasts an estimated percentage once a second, moving
 * toward a target set at each stage start, and attaches the result at 100.
 */
package net.valnoria.mobilecabinet.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.AccessPointList;
import net.valnoria.mobilecabinet.net.NetworkTestConfig;
import net.valnoria.mobilecabinet.net.NetworkTestInfo;
import net.valnoria.mobilecabinet.net.NetworkTestInfoQueue;
import net.valnoria.mobilecabinet.net.PingThread;
import net.valnoria.mobilecabinet.net.WifiReceiver;
import net.valnoria.mobilecabinet.speedtest.SpeedTest;
import net.valnoria.mobilecabinet.speedtest.SpeedTestSummary;

public class NetworkTestService extends Service implements PingThread.OnPingResultListener {

    /**
     * Local broadcast action sent by ProgressPosterThread; KEY_PROGRESS holds an int percent, and
     * KEY_NETWORK_TEST_INFO is added only in the broadcast at 100.
     */
    public static final String BC_STATE = "network.test.state";
    public static final String KEY_PROGRESS = "key.progress";
    public static final String KEY_NETWORK_TEST_INFO = "key.net.test.info";

    /**
     * Commands are intent extra keys, and onStartCommand checks each independently, so one intent
     * may carry several; COMMAND_START_TEST's value is a NetworkTestConfig parcelable.
     */
    public static final String COMMAND_START_TEST = "cmd_start_test";
    public static final String COMMAND_GET_STATE = "cmd_get_state";
    public static final String COMMAND_NOTIFY_NO_GUI = "cmd_notify_no_gui";

    /**
     * States must stay in ascending run order: startNextStage refuses any stage not above mState,
     * and onPingFailure skips ahead with mState + 1. STATE_FIRST_TEST and
     * STATE_PING_DEFAULT_GATEWAY are both 1, so STATE_FINISH is 5.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_FIRST_TEST = 1;
    private static final int STATE_PING_DEFAULT_GATEWAY = STATE_FIRST_TEST;
    private static final int STATE_PING_INTERNET = STATE_PING_DEFAULT_GATEWAY + 1;
    private static final int STATE_SPEED_TEST = STATE_PING_INTERNET + 1;
    private static final int STATE_ACCESS_POINT_SCAN = STATE_SPEED_TEST + 1;
    private static final int STATE_FINISH = STATE_ACCESS_POINT_SCAN + 1;

    private static final int NOTIFICATION_ID_SERVICE = 1;
    private static final String NOTIFICATION_CHANNEL_SERVICE = "channel.service";

    /**
     * mState only grows and never returns to STATE_NONE in this service instance, so a second
     * COMMAND_START_TEST collects info again but startNextStage(STATE_FIRST_TEST) returns without
     * starting a stage.
     */
    private int mState = STATE_NONE;
    private int mRssi;
    /**
     * Left at 0 when no last known location is available.
     */
    private double mLatitude;
    private double mLongitude;
    private long mTime;
    private String mIpAddress;
    /**
     * Each stays null if its stage fails or is skipped, and NetworkTestInfo is built with whatever
     * is present.
     */
    private ArrayList<String> mPingGatewayInfo;
    private ArrayList<String> mPingInternetInfo;
    private SpeedTestSummary mSpeedTestSummary;
    private AccessPointList mAccessPointList;
    private WifiScanReceiver mWifiScanReceiver;
    /** Wi-Fi was off and the scan turned it on: stopAccessPointsScan turns it off again. */
    private boolean mRestoreWifi;
    private ProgressPosterThread mProgressPosterThread;
    private NetworkTestConfig mNetTestConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service creates a channel with IMPORTANCE_NONE and calls startForeground
        // with a minimum-priority ongoing notification; on older versions it runs as an ordinary
        // started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_SERVICE,
                    context.getString(R.string.service_net_test_name), NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setDescription(context.getString(R.string.service_net_test_name));
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_SERVICE)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentTitle(context.getString(R.string.service_net_test_name))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .build();
            startForeground(NOTIFICATION_ID_SERVICE, notification);
        }
        // The poster starts here, before any command, so COMMAND_GET_STATE can always answer; its
        // constructor already broadcasts progress 0.
        mProgressPosterThread = new ProgressPosterThread(this);
        mProgressPosterThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // end only clears the loop flag, so the thread stops after its current sleep of up to one
        // second.
        mProgressPosterThread.end();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY on every path means the system does not recreate the service with a
        // null intent after killing it; a null intent is ignored anyway.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        if (intent.hasExtra(COMMAND_START_TEST)) {
            mNetTestConfig = intent.getParcelableExtra(COMMAND_START_TEST);
            // A start command without a parcelable config falls back to NetworkTestConfig(null).
            if (null == mNetTestConfig) {
                mNetTestConfig = new NetworkTestConfig(null);
            }
            collectInfo();
            startNextStage(STATE_FIRST_TEST);
        }
        if (intent.hasExtra(COMMAND_GET_STATE)) {
            mProgressPosterThread.sendStateBroadcast();
        }
        if (intent.hasExtra(COMMAND_NOTIFY_NO_GUI)) {
            // A GUI-less notice stops the service only when no test has been started; a running
            // test ends through finishTests.
            if (STATE_NONE == mState) {
                stopSelf();
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * RSSI comes from the current connection info and is 0 when no WifiManager is available.
     */
    private void collectInfo() {
        // Get info from down-stack.
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mRssi = wifiInfo.getRssi();
        }
        else {
            mRssi = 0;
        }
        // Get last known location.
        Location location = WifiReceiver.getLastLocation(this);
        if (null != location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
        // Get current time.
        mTime = System.currentTimeMillis();
        // Get local IP-address.
        mIpAddress = MACKeeper.getIpAddress();
    }

    /**
     * Moves to stage and launches it; a stage at or below the current one is ignored, so late or
     * repeated callbacks cannot rerun a test. Each case first gives the progress poster a target
     * percent and an expected duration; for example, 4 gateway packets give 20% over 3800 ms.
     */
    private void startNextStage(int stage) {
        if (mState >= stage) {
            // This should never happen.
            return;
        }
        mState = stage;
        switch (mState) {
            case STATE_PING_DEFAULT_GATEWAY:
                // Update progress.
                mProgressPosterThread.updateTask(20f, mNetTestConfig.getPingGatewayNumPackets() * 950);
                // Start test.
                new PingThread(this, MACKeeper.getDefaultGateway(),
                        mNetTestConfig.getPingGatewayNumPackets(),
                        mNetTestConfig.getPingGatewayPacketSize()).start();
                break;
            case STATE_PING_INTERNET:
                // Update progress.
                mProgressPosterThread.updateTask(40f, mNetTestConfig.getPingInternetNumPackets() * 950);
                // Start test.
                new PingThread(this, mNetTestConfig.getPingInternetAddress(),
                        mNetTestConfig.getPingInternetNumPackets()).start();
                break;
            case STATE_SPEED_TEST:
                // Update progress.
                mProgressPosterThread.updateTask(90f, 30000);
                // Start test.
                startSpeedTest();
                break;
            // When the scan cannot start (no location permission, no WifiManager, or startScan
            // refused), the stage moves straight to STATE_FINISH without the 99% target.
            case STATE_ACCESS_POINT_SCAN:
                // Start test.
                if (startAccessPointsScan()) {
                    // Update progress.
                    mProgressPosterThread.updateTask(99f, 6000);
                }
                else {
                    startNextStage(STATE_FINISH);   // Skip this test.
                }
                break;
            case STATE_FINISH:
                // Update finished-state progress.
                mProgressPosterThread.updateTask(100f, 0);
                // Finish tests.
                finishTests();
                break;
        }
    }

    private void finishTests() {
        // Upload is triggered only when updateQueue returns true; the service stops itself
        // whatever the result.
        if (NetworkTestInfoQueue.updateQueue(this, new NetworkTestInfo(
                mRssi, mLatitude, mLongitude, mTime, mIpAddress, MACKeeper.getDefaultGateway(),
                mPingGatewayInfo, mPingInternetInfo, mSpeedTestSummary, mAccessPointList))) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // API < 21
                Intent intent = new Intent(ServiceMessages.MSG_SEND_NETWORK_TEST_INFO);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else {
                // API >= 21
                WorkerJobService.scheduleNetworkTestInfoSendJob(this);
            }
        }

        stopSelf();
    }

    @Override
    public void onPingInfoReady(ArrayList<String> info) {
        // Any state other than the gateway ping stores the result as the internet ping and moves
        // on to the speed test.
        switch (mState) {
            case STATE_PING_DEFAULT_GATEWAY:
                mPingGatewayInfo = info;
                startNextStage(STATE_PING_INTERNET);
                break;
            default:
                mPingInternetInfo = info;
                startNextStage(STATE_SPEED_TEST);
                break;
        }
    }

    @Override
    public void onPingFailure(String reason) {
        // A failed ping leaves its info null and advances one state, from gateway to internet ping
        // or from internet ping to the speed test.
        startNextStage(mState + 1);    // Skip unreachable state.
    }

    /**
     * Collects only final figures: rates, ping and jitter are kept when completeRatio is exactly
     * 1. On a critical failure the summary is discarded and mSpeedTestSummary stays null, while
     * onEnd publishes it. Both move on to the access point scan.
     */
    private class SpeedTestHandler implements SpeedTest.SpeedTestHandler {

        private static final String TAG = "@@@";

        private final SpeedTestSummary mSpeedTestSummary = new SpeedTestSummary();

        SpeedTestHandler() {
        }

        @Override
        public void onDownloadUpdate(double downloadRate, double completeRatio) {
            if (1 == completeRatio) {
                mSpeedTestSummary.downloadMbps = downloadRate;
            }
        }

        @Override
        public void onUploadUpdate(double uploadRate, double completeRatio) {
            if (1 == completeRatio) {
                mSpeedTestSummary.uploadMbps = uploadRate;
            }
        }

        @Override
        public void onPingJitterUpdate(double pingTime, double jitter, double completeRatio) {
            if (1 == completeRatio) {
                mSpeedTestSummary.pingMsec = pingTime;
                mSpeedTestSummary.jitterMsec = jitter;
            }
        }

        @Override
        public void onIPInfoUpdate(String ipInfo) {
            mSpeedTestSummary.ipInfo = ipInfo;
        }

        @Override
        public void onTestIDReceived(String id, String reportURL) {
            mSpeedTestSummary.id = id;
            mSpeedTestSummary.shareURL = reportURL;
        }

        @Override
        public void onCriticalFailure(String errorMessage) {
            startNextStage(STATE_ACCESS_POINT_SCAN);
        }

        @Override
        public void onEnd() {
            setSpeedTestSummary(mSpeedTestSummary);
            startNextStage(STATE_ACCESS_POINT_SCAN);
        }

    }

    private void startSpeedTest() {
        SpeedTest speedTest = new SpeedTest();
        speedTest.setSpeedTestConfig(new net.valnoria.mobilecabinet.speedtest.SpeedTestConfig());
        // A default speed test config is used; telemetry settings and the test server's endpoints
        // come from the NetworkTestConfig.
        NetworkTestConfig.SpeedTestConfig stc = mNetTestConfig.getSpeedTestConfig();
        speedTest.setTelemetryConfig(new net.valnoria.mobilecabinet.speedtest.TelemetryConfig(
                stc.telemetry, stc.server, stc.path, stc.url_share));
        speedTest.setSelectedServer(new net.valnoria.mobilecabinet.speedtest.TestPoint(
                stc.name, stc.server, stc.url_download, stc.url_upload, stc.url_ping, stc.url_getip));
        speedTest.start(new SpeedTestHandler());
    }

    private void setSpeedTestSummary(SpeedTestSummary summary) {
        mSpeedTestSummary = summary;
    }

    /**
     * Returns true only when the receiver is registered and startScan accepted the request.
     * mRestoreWifi is set only in that case, so a failed start switches Wi-Fi back off itself.
     */
    private boolean startAccessPointsScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API >= 23.
            //  * android.permission.ACCESS_FINE_LOCATION
            //    is needed later for WifiInfo.getBSSID() call on API >= 23.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (null == wifiManager) {
            return false;
        }
        boolean forceRestore = false;
        if (!wifiManager.isWifiEnabled()) {
            // Wi-Fi is turned on for the scan. It is switched off again when the scan ends or
            // startScan fails.
            forceRestore = true;
            wifiManager.setWifiEnabled(true);
        }
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWifiScanReceiver = new WifiScanReceiver();
        registerReceiver(mWifiScanReceiver, intentFilter);
        if (!wifiManager.startScan()) {
            unregisterReceiver(mWifiScanReceiver);
            mWifiScanReceiver = null;
            if (forceRestore) {
                wifiManager.setWifiEnabled(false);
            }
            return false;
        }
        mRestoreWifi = forceRestore;
        return true;
    }

    /**
     * Does nothing when no receiver is registered; otherwise unregisters it and turns Wi-Fi back
     * off if the scan had switched it on.
     */
    private void stopAccessPointsScan() {
        if (null == mWifiScanReceiver) {
            return;
        }
        unregisterReceiver(mWifiScanReceiver);
        mWifiScanReceiver = null;
        if (mRestoreWifi) {
            mRestoreWifi = false;
            ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(false);
        }
    }

    private class WifiScanReceiver extends BroadcastReceiver {
        /**
         * With Wi-Fi enabled and a connection, the connected BSSID marks the current access point
         * and the last location is attached; otherwise results are stored with no connected BSSID.
         * Every received scan broadcast moves the test to STATE_FINISH, and the stage guard
         * ignores repeats.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (null != wifiManager) {
                WifiInfo connectedWifi = wifiManager.getConnectionInfo();
                mAccessPointList = new AccessPointList();
                if ((WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState())
                        && (connectedWifi != null)) {
                    String connectedBssid = connectedWifi.getBSSID();
                    mAccessPointList.updateAPInfo(wifiManager.getScanResults(), connectedBssid);
                    Location location = WifiReceiver.getLastLocation(NetworkTestService.this);
                    if (location != null) {
                        mAccessPointList.updateLocation(location);
                    }
                }
                else {
                    mAccessPointList.updateAPInfo(wifiManager.getScanResults(), null);
                }
                stopAccessPointsScan();
            }
            startNextStage(STATE_FINISH);
        }
    }

    /**
     * Runs beside the tests and once a second adds mProgressQuantum to mCurrentProgress while it
     * is below mNextProgress, broadcasting each step. updateTask, sendStateBroadcast and the loop
     * body lock on this object. Example: from 20 toward 40 over 3800 ms the quantum is 20 / 3.8 ≈
     * 5.26, giving 25.26, 30.53, 35.79 and 41.05, so the last step may pass the target.
     */
    private class ProgressPosterThread extends Thread {

        private final Context mContext;

        /**
         * Cleared by end or by the 100% update; the run loop checks it before each tick.
         */
        private boolean mActive;

        private float mCurrentProgress;
        private float mNextProgress;
        private float mProgressQuantum;

        ProgressPosterThread(Context context) {
            mContext = context;
            mActive = true;
            mCurrentProgress = 0f;
            mNextProgress = 0f;
            sendStateBroadcast();
        }

        void end() {
            mActive = false;
        }

        void updateTask(float newProgress, int durMsec) {
            synchronized (this) {
                // 100% is applied at once rather than stepped: the final broadcast, carrying the
                // NetworkTestInfo, is sent here and the loop is stopped.
                if (100f == newProgress) {
                    // Ensure this is the last state-broadcast.
                    mCurrentProgress = 100f;
                    sendStateBroadcast();
                    mActive = false;
                }
                else if (newProgress > mCurrentProgress) {
                    mNextProgress = newProgress;
                    mProgressQuantum = (mNextProgress - mCurrentProgress) / ((float)durMsec / 1000f);
                }
            }
        }

        synchronized void sendStateBroadcast() {
            Intent intent = new Intent(BC_STATE);
            // Progress is truncated to an int, so 41.05 is reported as 41.
            intent.putExtra(KEY_PROGRESS, (int)mCurrentProgress);
            if (100f == mCurrentProgress) {
                // Finished - send network test info.
                intent.putExtra(KEY_NETWORK_TEST_INFO, new NetworkTestInfo(
                        mRssi, mLatitude, mLongitude, mTime, mIpAddress, MACKeeper.getDefaultGateway(),
                        mPingGatewayInfo, mPingInternetInfo, mSpeedTestSummary, mAccessPointList));
            }
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        @Override
        public void run() {
            while (mActive) {
                synchronized (this) {
                    if (mCurrentProgress < mNextProgress) {
                        mCurrentProgress += mProgressQuantum;
                        sendStateBroadcast();
                        if (mCurrentProgress >= 100f) {
                            break;
                        }
                    }
                }
                try {
                    // Interruptions and any other throwable from sleep are ignored, so only
                    // mActive ends the loop.
                    Thread.sleep(1000);
                }
                catch (Throwable ignore) {
                }
            }
        }
    }

}
