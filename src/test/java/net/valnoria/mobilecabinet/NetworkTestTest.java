package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.valnoria.mobilecabinet.fragments.NetworkTestFragment;
import net.valnoria.mobilecabinet.net.AccessPointQueue;
import net.valnoria.mobilecabinet.net.BaseQueue;
import net.valnoria.mobilecabinet.net.DesiredLocationQueue;
import net.valnoria.mobilecabinet.net.FeedbackQueue;
import net.valnoria.mobilecabinet.net.NetworkDiagnosticInfoQueue;
import net.valnoria.mobilecabinet.net.NetworkTestInfoQueue;
import net.valnoria.mobilecabinet.services.NetworkTestService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import replacement.ApiServer;

/** The network test from the cabinet page's button to the upload of its result. */
public class NetworkTestTest extends AppTestCase {

    /**
     * Created on the first command runServiceCommands handles and reused for later ones; destroyed
     * in closeScreens.
     */
    private ServiceController<NetworkTestService> mServiceController;
    private NetworkTestService mService;

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void useQuickPings() throws Exception {
        JSONObject block = sSpeedTest.nettestBlock("127.0.0.1");
        block.getJSONObject("ping_internet").put("num_packets", 1);
        block.put("ping_gateway", new JSONObject().put("num_packets", 1).put("packet_size", 100));
        sApi.setNetTest(block);
    }

    @After
    public void closeScreens() {
        // Leaves no receiver of this test in the process-wide LocalBroadcastManager.
        if (mController != null) {
            // Running pause, stop and destroy lets the screen unregister its receivers before the
            // next test.
            mController.pause().stop().destroy();
        }
        if (mServiceController != null) {
            mServiceController.destroy();
        }
    }

    /** Runs what the app asked of NetworkTestService, as the system would. */
    private void runServiceCommands() {
        // Drains every recorded service start, skips other services, and passes each command with
        // start id 1 to one service instance.
        Intent intent;
        while ((intent = app().getNextStartedService()) != null) {
            if (!NetworkTestService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                mServiceController = Robolectric.buildService(NetworkTestService.class, intent).create();
                mService = mServiceController.get();
            }
            mService.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    /** Opens the network test screen from the cabinet page once the version reply is in. */
    private NetworkTestFragment openTestScreen() {
        MainActivity activity = startApp();
        // The button is only clicked once the version reply has supplied the network test
        // configuration.
        await("version reply", () -> activity.getNetworkTestConfig() != null);
        page(ViewPagerAdapter.ITEM_CABINET).getView().findViewById(R.id.button_nettest).performClick();
        idle();
        runServiceCommands();
        // After the click the cabinet page position holds the network test fragment.
        return (NetworkTestFragment) page(ViewPagerAdapter.ITEM_CABINET);
    }

    @Test
    public void testRunsShowsResultsAndUploadsThem() throws Exception {
        useQuickPings();
        // The permission and the last known GPS location are what later appear as latitude 55.75
        // in the scan and the upload.
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
        shadowOf(wifi).setDhcpInfo(dhcp);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // sApi is shared across tests, so earlier uploads are counted and this run's upload is
        // read at that index.
        final int uploads = sApi.received("device/nettest").size();

        NetworkTestFragment fragment = openTestScreen();
        connectWifi("HomeNet");
        // Wi-Fi is off: the scan turns it on, and it goes off again once the scan is done.
        wifi.setWifiEnabled(false);
        TextView button = fragment.getView().findViewById(R.id.button_start_test);
        assertEquals(getContext().getString(R.string.text_start_test), button.getText().toString());
        button.performClick();
        runServiceCommands();
        assertNotNull("the test service ran", mService);
        TextView state = fragment.getView().findViewById(R.id.test_state);
        await("progress shown", () -> state.getText().toString()
                .equals(getContext().getString(R.string.test_state_wait)));

        // The access-point scan: the device answers with its scan results.
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        await("the scan", () -> !app()
                .getReceiversForIntent(scanned).isEmpty());
        // The first result's SSID matches the connected network, so the dialog marks it as
        // connected.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scanResult("HomeNet", "00:11:22:33:44:55", -60, 2437),
                scanResult("Neighbour", "66:77:88:99:aa:bb", -81, 5180)));
        getContext().sendBroadcast(scanned);
        await("the results button", () -> button.getText().toString()
                .equals(getContext().getString(R.string.test_state_finish)));
        // The service stops itself once the test is done.
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertFalse(wifi.isWifiEnabled());

        // The same button, now showing the finish text, opens the results dialog.
        button.performClick();
        idle();
        DialogFragment dialogFragment = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag("net_test_data");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("IP-адрес: 127.0.0.1", text(dialog, R.id.ip_address));
        assertEquals("Шлюз: 127.0.0.1", text(dialog, R.id.gateway));
        assertTrue(text(dialog, R.id.gateway_ping), text(dialog, R.id.gateway_ping).contains("1 received"));
        assertTrue(text(dialog, R.id.internet_ping), text(dialog, R.id.internet_ping).contains("1 received"));
        String speed = text(dialog, R.id.speed);
        assertTrue(speed, speed.contains("Внешний адрес: 127.0.0.1"));
        assertTrue(speed, speed.contains("Результат: " + sSpeedTest.getRoot() + "results/?id="));
        String aps = text(dialog, R.id.access_points);
        assertTrue(aps, aps.contains("HomeNet (00:11:22:33:44:55): -60 дБм, 2437 МГц, подключено"));
        assertTrue(aps, aps.contains("Neighbour (66:77:88:99:aa:bb): -81 дБм, 5180 МГц"));

        // Queued and scheduled; the system then runs the job that uploads it.
        assertFalse(AppSteps.runJob(8).getIsRescheduleNeeded());
        List<ApiServer.Received> received = sApi.received("device/nettest");
        assertEquals(uploads + 1, received.size());
        // The first entry of the list sent in this run's upload.
        JSONObject result = received.get(uploads).data.getJSONArray("list").getJSONObject(0);
        assertEquals("127.0.0.1", result.getString("gateway"));
        // The latitude is sent as a string with seven decimals: 55.75 becomes "55.7500000".
        assertEquals("55.7500000", result.getString("latitude"));
        assertTrue(result.getJSONObject("speedtest").getDouble("download") > 0);
        // test_id equals the number of results the speed-test server holds after this run.
        assertEquals(String.valueOf(sSpeedTest.results().size()),
                result.getJSONObject("speedtest").getString("test_id"));
        JSONObject apscan = result.getJSONObject("apscan");
        assertEquals(2, apscan.getJSONArray("list").length());
        assertEquals(55.75, apscan.getDouble("latitude"), 1e-9);
    }

    @Test
    public void withoutConnectionTheScreenSaysSo() throws Exception {
        useQuickPings();
        NetworkTestFragment fragment = openTestScreen();
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the broadcast tells the screen it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        fragment.getView().findViewById(R.id.button_start_test).performClick();
        idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(getContext().getString(R.string.status_no_connection), alert.getMessage().toString());
        // The start button shows the alert instead of asking for the service.
        assertNull(app().getNextStartedService());
    }

    /** The upload queues close the file they open, whichever call opens it. */
    @Test
    public void queuesLeaveNoFileOpen() {
        // Each queue starts empty, and sendData is expected to return true on an empty queue.
        BaseQueue[] queues = {new NetworkTestInfoQueue(), new NetworkDiagnosticInfoQueue(), new FeedbackQueue(),
                new DesiredLocationQueue(), new AccessPointQueue()};
        // 20 rounds over 5 queues make 100 calls; a queue leaking one file per call would add at
        // least 20 descriptors and fail the bound, while a few unrelated ones are tolerated.
        int before = openFiles();
        for (int i = 0; i < 20; i++) {
            for (BaseQueue queue : queues) {
                assertTrue(queue.isEmpty(getContext()));
                assertTrue(queue.sendData(getContext()));
            }
        }
        assertTrue("open files: " + before + " then " + openFiles(), openFiles() < before + 20);
    }

    private static int openFiles() {
        // /proc/self/fd lists this process's open file descriptors, so this works only on Linux.
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Builds a scan result with fixed capabilities; level is in dBm and frequency in MHz, as the
     * dialog prints them.
     */
    public static ScanResult scanResult(String ssid, String bssid, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        r.frequency = frequency;
        return r;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
