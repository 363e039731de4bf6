package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import java.net.InetAddress;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import replacement.ApiServer;
import replacement.HotspotServer;
import replacement.SipServer;
import replacement.SpeedTestServer;

/**
 * Base of the app's tests: the replacement servers on this machine (started once, the app pointed
 * at them), the app started from its launcher intent, the device's network played through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static ApiServer sApi;
    protected static HotspotServer sHotspot;
    protected static SpeedTestServer sSpeedTest;
    protected static SipServer sSip;

    static {
        try {
            sApi = ApiServer.start(0);
            sHotspot = HotspotServer.start(0, sApi);
            sSpeedTest = SpeedTestServer.start(0);
            sSip = SipServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sApi.setNetTest(sSpeedTest.nettestBlock("127.0.0.1"));
        sApi.setSip("127.0.0.1", sSip.getPort(), "udp");
        System.setProperty("mobilecabinet.api.root", sApi.getRoot());
        System.setProperty("mobilecabinet.hotspot.root", sHotspot.getRoot());
        System.setProperty("mobilecabinet.generate204", sHotspot.getProbeUrl());
        System.setProperty("mobilecabinet.ping", "/bin/ping");
    }

    protected ActivityController<MainActivity> mController;
    protected String mDeviceId;

    /** A phone has an ANDROID_ID, the app's device_id: each test is a device of its own. */
    @Before
    public void ownDevice() {
        mDeviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Settings.Secure.putString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID, mDeviceId);
    }

    protected MainActivity startApp() {
        return startApp(getContext().getPackageManager()
                .getLaunchIntentForPackage(getContext().getPackageName()));
    }

    protected MainActivity startApp(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return mController.get();
    }

    protected static Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device joins a Wi-Fi network (on this machine's loopback address) and says so. */
    protected static void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setMacAddress("02:1a:11:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setRssi(-60);
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background requests run on real threads. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The fragment shown now on a page of the main pager. */
    protected Fragment page(int item) {
        return ((ViewPagerAdapter) ((androidx.viewpager.widget.ViewPager) mController.get()
                .findViewById(R.id.pager)).getAdapter()).getFragment(item);
    }

    /** Closes the app the test started: a MainActivity left resumed would hold back the hotspot job (noSentinel) in later tests. */
    @After
    public void closeApp() {
        if (mController != null && !mController.get().isDestroyed()) {
            mController.close();
        }
    }
}
