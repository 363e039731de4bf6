/*
 * Runs the FreeWiFi page of MainActivity end to end against the replacement API `sApi` and
 * captive-portal hotspot `sHotspot`. The tests cover number and password login, call-based access,
 * trial sessions, session status, logout, adding a number via the cabinet, wish locations, the
 * map, feedback and the background hotspot job. The hotspot keys sessions by `IP`, so `setUp`
 * resets it before each test. `startApp` is overridden to keep the activity in `mActivity`, which
 * the tests query for connection state. Jobs run through a fresh WorkerJobService kept in
 * `mJobService`. Helpers look views up only on the FreeWiFi page, and `click` idles the main
 * looper after each press.
 */
package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.List;

import net.valnoria.mobilecabinet.fragments.FreeWifiAddNumberFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiCallFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiEnterFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiFeedbackFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiMainFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiMapFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiPasswordFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiStatusFragment;
import net.valnoria.mobilecabinet.net.ConnectState;
import net.valnoria.mobilecabinet.services.WorkerJobService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The FreeWiFi page's jobs, run from MainActivity against the replacement API and hotspot. */
public class FreeWifiTest extends AppTestCase {

    /**
     * The address under which `sHotspot` stores this device's session.
     */
    private static final String IP = "127.0.0.1";
    /** The shadow quotes the name as Android does: the device reports "\"FreeWiFi\"". */
    private static final String FREEWIFI = "FreeWiFi";
    /**
     * Job ids as the app schedules them; tests look pending jobs up and start them by these
     * numbers.
     */
    private static final int JOB_HOTSPOT = 0;
    private static final int JOB_STATS_SEND = 1;
    private static final int JOB_SEND_DESIRED_LOCATION = 4;
    private static final int JOB_SEND_FEEDBACK = 6;

    /**
     * Set by the `startApp` override on every start.
     */
    private MainActivity mActivity;
    /**
     * Holds the last service `runJob` created, so tests can start more jobs on it and inspect its
     * shadow.
     */
    private WorkerJobService mJobService;

    @Before
    public void setUp() {
        // The hotspot keys its sessions by address, so every test starts logged out.
        sHotspot.reset();
        // The server's version data is set before each test.
        sApi.setVersion(61, 0, "1.10", "");
    }

    // ---- log in by number and password ----

    @Test
    public void passwordLoginReachesStatusAndShowsErrors() {
        String number = "79990001001";
        sApi.addFreeWifiNumber(number, "pw1001");
        onFreeWifiPortal();

        click(R.id.button_enter);
        assertPage(FreeWifiEnterFragment.class);
        // Typed with spaces and a dash; the server only knows 79990001001, so reaching the
        // password screen shows the app's handling of the formatted input.
        type(R.id.number, "7 999 000-10-01");
        click(R.id.button_next);
        awaitPage(FreeWifiPasswordFragment.class);

        // The API refuses a wrong password.
        type(R.id.password, "wrong");
        click(R.id.button_next);
        await("API error", () -> "Неверный номер или пароль".equals(errorText()));
        assertNull(sHotspot.session(IP));

        // The API takes the password, but the portal's CHAP login fails: the portal's error shows.
        int checks = sApi.received("free-wifi/check_password").size();
        type(R.id.password, "pw1001");
        // Clicked without idling, so the API answer waits on the main looper until the server
        // password is changed below.
        view(R.id.button_next).performClick();
        waitWithoutLooper(() -> sApi.received("free-wifi/check_password").size() > checks);
        // Changing the server password after the API accepted the old one makes the portal's CHAP
        // login fail with that old one.
        sApi.addFreeWifiNumber(number, "changed");
        await("portal error", () -> "Неверный номер или пароль".equals(errorText()));
        assertNull(sHotspot.session(IP));
        // Exactly one more check: the portal failure did not send the password to the API again.
        assertEquals(checks + 1, sApi.received("free-wifi/check_password").size());

        type(R.id.password, "changed");
        click(R.id.button_next);
        awaitPage(FreeWifiStatusFragment.class);
        assertEquals(number, sHotspot.session(IP).user);
        assertEquals(ConnectState.FREEWIFI, mActivity.getConnectState().getStatus());
        assertEquals(number, mActivity.getConnectState().getLogin());
    }

    // ---- access restored by a phone call ----

    @Test
    public void callRestoresAccess() {
        String number = "79990001002";
        sApi.setCallNumber("5550102");
        onFreeWifiPortal();
        click(R.id.button_enter);
        type(R.id.number, number);
        click(R.id.button_next);
        awaitPage(FreeWifiCallFragment.class);
        // For this number the call screen hides the option to enter by password.
        assertEquals(View.GONE, view(R.id.button_enter_by_password).getVisibility());

        click(R.id.button_call);
        // The call goes out only once both phone permissions are granted.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(mActivity).getNextStartedActivity().getAction());
        String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
        assertEquals(List.of(permissions),
                List.of(shadowOf(mActivity).getLastRequestedPermission().requestedPermissions));
        shadowOf((Application) getContext()).grantPermissions(permissions);
        // Feeding the grant back through the activity is what lets the call go out.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        Intent call = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550102", call.getDataString());

        // The dialer comes to the front, the exchange sees the call, the call ends.
        mController.pause();
        // The server records the call before the phone-state broadcasts, so the app's check after
        // hang-up finds it.
        sApi.recordCall(number, "5550102");
        // OFFHOOK then IDLE is the sequence of a call that started and ended.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        mController.resume();

        awaitPage(FreeWifiStatusFragment.class);
        assertEquals(number, sHotspot.session(IP).user);
        // The last check_call request carried the number the user entered.
        assertEquals(number, sApi.received("free-wifi/check_call").get(
                sApi.received("free-wifi/check_call").size() - 1).fields.get("number"));
    }

    // ---- trial access ----

    @Test
    public void trialAccessShowsTimeLeft() {
        onFreeWifiPortal();
        click(R.id.button_try);
        awaitPage(FreeWifiStatusFragment.class);
        assertTrue(sHotspot.session(IP).trial);
        assertTrue(mActivity.getConnectState().isFreeWifiTrial());

        await("time left", () -> mActivity.getConnectState().getSessionTimeLeft() != 0);
        int left = mActivity.getConnectState().getSessionTimeLeft();
        // The trial is expected to allow 1800 s; up to 10 s may pass before the first reading.
        assertTrue("left " + left, left > 1790 && left <= 1800);
        assertEquals(View.VISIBLE, view(R.id.trial_section).getVisibility());
        assertEquals(Utils.formatSeconds(res(), left), text(R.id.value_session_time_left));

        // Out of the trial and back in by number: that session is no trial, and "?" shows the number.
        String number = "79990001003";
        sApi.addFreeWifiNumber(number, "pw1003");
        // Logout needs the positive button of the exitFreeWifiDialog confirmation.
        click(R.id.button_logout);
        ((AlertDialog) ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
                "exitFreeWifiDialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.button_enter);
        type(R.id.number, number);
        click(R.id.button_next);
        awaitPage(FreeWifiPasswordFragment.class);
        type(R.id.password, "pw1003");
        click(R.id.button_next);
        awaitPage(FreeWifiStatusFragment.class);
        assertFalse(mActivity.getConnectState().isFreeWifiTrial());
        click(R.id.button_question);
        // The "?" dialog's message includes the logged-in number.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(number));
    }

    // ---- session status ----

    @Test
    public void statusShowsFiguresSignalAndInfo() {
        String number = "79990001004";
        loggedInWithStoredCredentials(number, "pw1004");

        // Outgoing bytes above zero mean the first statistics have arrived from the hotspot.
        await("statistics", () -> mActivity.getConnectState().getBytesOut() > 0);
        ConnectState cs = mActivity.getConnectState();
        // A fresh session, so uptime is still a few seconds.
        assertTrue(cs.getUptime() < 5);
        assertEquals(Utils.formatSeconds(res(), cs.getUptime()), text(R.id.value_uptime));
        assertEquals(Utils.formatBytes(res(), cs.getBytesIn()), text(R.id.value_bytes_in));
        assertEquals(Utils.formatBytes(res(), cs.getBytesOut()), text(R.id.value_bytes_out));
        // bytes-in is what the hotspot took in from the phone: its label says sent.
        ViewGroup figures = (ViewGroup) view(R.id.value_bytes_in).getParent();
        assertEquals("Отправлено", ((TextView) figures.getChildAt(
                figures.indexOfChild(view(R.id.value_bytes_in)) - 1)).getText().toString());
        // No session limit: no time left to show.
        assertEquals(View.GONE, view(R.id.trial_section).getVisibility());

        // -60 dBm is level 3; a change to -90 dBm arrives as a broadcast.
        assertEquals(res().getString(R.string.freewifi_connected_short), text(R.id.connection_text));
        assertEquals(res().getString(R.string.freewifi_signal_level3), text(R.id.signal_level_text));
        assertEquals(res().getColor(R.color.colorSignalLevel3, null), bulbColor());
        // The RSSI broadcast is handled on the main looper, hence the idle that follows.
        getContext().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_RSSI, -90));
        idle();
        assertEquals(res().getString(R.string.freewifi_signal_level6), text(R.id.signal_level_text));
        assertEquals(res().getColor(R.color.colorSignalLevel6, null), bulbColor());

        click(R.id.button_question);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The info text is the connect-info string followed by the RSSI line, which must already
        // use the new -90.
        assertEquals(res().getString(R.string.freewifi_connect_info,
                        res().getString(R.string.freewifi_connected), number, MACKeeper.getIpAddress())
                        + res().getString(R.string.rssi_level, -90),
                shadowOf(dialog).getMessage().toString());
    }

    // ---- hotspot logout ----

    @Test
    public void logoutAfterConfirmation() {
        loggedInWithStoredCredentials("79990001005", "pw1005");

        click(R.id.button_logout);
        DialogFragment confirm = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("exitFreeWifiDialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertPage(FreeWifiMainFragment.class);

        // Both the hotspot session and the stored login must be gone; either may finish after the
        // page switch.
        await("logged out", () -> sHotspot.session(IP) == null
                && !PreferenceManager.getDefaultSharedPreferences(getContext()).contains("freeWifiLogin"));
        // After logout the state is back to the portal's auth state, not disconnected.
        assertEquals(ConnectState.FREEWIFI_AUTH, mActivity.getConnectState().getStatus());
    }

    // ---- FreeWiFi number added to the cabinet ----

    @Test
    public void addNumberToCabinetAndLogIn() {
        openAddNumber("fw6user", "pass6");
        // With no FreeWiFi number on the account, the add screen's button offers registration.
        assertEquals(res().getString(R.string.freewifi_button_register), text(R.id.button_add));
        // The server takes the cabinet's password here, and the screen asks for it.
        assertEquals("Пароль от личного кабинета", ((EditText) view(R.id.password)).getHint().toString());
        type(R.id.password, "pass6");
        click(R.id.button_add);
        awaitPage(FreeWifiStatusFragment.class);

        FreeWifiNumber added = mActivity.getFreeWifiNumbers().get(0);
        // The stored password for the new number is the one the server generated, not the cabinet
        // password typed here.
        assertEquals(sApi.freeWifiPassword(added.getNumber()), added.getPassword());
        assertEquals(added.getNumber(), sHotspot.session(IP).user);
    }

    @Test
    public void addedNumberWithoutConnectionGivesTheScreenBack() {
        openAddNumber("fw6lost", "pass6");
        type(R.id.password, "pass6");
        // Clicked without idling, so the add request is in flight when the network disappears.
        assertTrue(view(R.id.button_add).performClick());
        // The network goes before the number comes back (the app hears of it at once, as its
        // receiver would): no login, and no spinner left running.
        shadowOf((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Called directly so the app learns of the lost network before the number arrives.
        mActivity.onDisconnect();
        await("the number added", () -> !mActivity.getFreeWifiNumbers().isEmpty());
        assertEquals(res().getString(R.string.status_no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress bar must be hidden again after the failure.
        assertEquals(View.GONE, view(R.id.progress_bar).getVisibility());
    }

    // ---- "I want FreeWiFi here" ----

    @Test
    public void wishLocationIsQueuedAndSent() {
        onFreeWifiPortal();
        // Permission and a last-known GPS fix let the request read a location without a live
        // provider.
        shadowOf((Application) getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5123);
        here.setLongitude(39.2456);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        click(R.id.button_want);
        idle();
        assertEquals(res().getString(R.string.request_accepted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The wish is queued as a job, not sent straight from the click.
        assertNotNull(jobScheduler().getPendingJob(JOB_SEND_DESIRED_LOCATION));
        int sent = sApi.received("free-wifi/wish").size();
        runJob(JOB_SEND_DESIRED_LOCATION);
        await("wish sent", () -> sApi.received("free-wifi/wish").size() > sent);
        // Index `sent` is the first wish request that arrived after the job started.
        JSONObject wish = sApi.received("free-wifi/wish").get(sent).data;
        JSONObject item = wish.optJSONArray("list").optJSONObject(0);
        // Coordinates are compared with a tolerance of 1e-9, so only formatting noise is allowed.
        assertEquals(48.5123, item.optDouble("latitude"), 1e-9);
        assertEquals(39.2456, item.optDouble("longitude"), 1e-9);
        assertEquals(MACKeeper.getMacAddress(), wish.optString("mac"));
    }

    // ---- coverage map ----

    @Test
    public void mapOnlineWithZoneOfflinePicture() {
        // A network-provider fix is enough for the map's starting camera position.
        shadowOf((Application) getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.6);
        here.setLongitude(39.3);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        loggedInWithStoredCredentials("79990001008", "pw1008");

        click(R.id.button_map);
        assertPage(FreeWifiMapFragment.class);
        MapView mapView = (MapView) view(R.id.map);
        // The zone overlay is taken to be the MapView's first child.
        ImageView zone = (ImageView) mapView.getChildAt(0);
        await("zone overlay", () -> zone.getDrawable() != null);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(View.GONE, view(R.id.imageLayout).getVisibility());
        // One-element array so the callback lambda can hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();
        assertTrue(map[0].isMyLocationEnabled());
        // The camera is centred on the last known location.
        assertEquals(48.6, map[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(39.3, map[0].getCameraPosition().target.longitude, 1e-9);

        // Offline: the picture with the no-connection banner instead of the map.
        shadowOf((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The connectivity broadcast is what makes the page switch to offline mode.
        getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertPage(FreeWifiMapFragment.class);
        assertEquals(View.GONE, mapView.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.imageLayout).getVisibility());
        // The zone overlay's image is released in offline mode.
        assertNull(zone.getDrawable());
        assertEquals(res().getString(R.string.status_no_connection), text(R.id.message));
    }

    // ---- FreeWiFi feedback ----

    @Test
    public void feedbackIsQueuedAndSent() {
        onFreeWifiPortal();
        click(R.id.button_feedback);
        assertPage(FreeWifiFeedbackFragment.class);
        type(R.id.feedback_text, "Слабый сигнал у входа");
        click(R.id.send_button);
        assertEquals(res().getString(R.string.feedback_sent), errorText());

        assertNotNull(jobScheduler().getPendingJob(JOB_SEND_FEEDBACK));
        int sent = sApi.received("feedback").size();
        runJob(JOB_SEND_FEEDBACK);
        await("feedback sent", () -> sApi.received("feedback").size() > sent);
        JSONObject item = sApi.received("feedback").get(sent).data.optJSONArray("list").optJSONObject(0);
        // FreeWiFi feedback carries the topic "wifi".
        assertEquals("wifi", item.optString("topic"));
        assertEquals("Слабый сигнал у входа", item.optString("message"));
        // The network name is sent without the quotes the shadow reports.
        assertEquals(FREEWIFI, item.optString("apname"));
    }

    // ---- background auto-login and the "FreeWiFi found" notification ----

    @Test
    public void hotspotJobLogsInWithStoredCredentials() {
        String number = "79990001010";
        sApi.addFreeWifiNumber(number, "pw1010");
        storeCredentials(number, "pw1010");
        // `MainActivity.noSentinel()` must hold before the job runs.
        assertTrue(MainActivity.noSentinel());
        // Clearing all jobs means any hotspot job pending later was scheduled by this run.
        jobScheduler().cancelAll();

        runJob(JOB_HOTSPOT);
        // Another job type starts on the same service while the hotspot job runs.
        assertTrue(mJobService.onStartJob(AppSteps.jobParams(JOB_STATS_SEND)));
        await("auto-login", () -> sHotspot.session(IP) != null);
        assertEquals(number, sHotspot.session(IP).user);
        // The job ends and comes back in 15 s, not the other job in its place.
        await("the hotspot job back", () -> jobScheduler().getPendingJob(JOB_HOTSPOT) != null);
        assertTrue(shadowOf(mJobService).getIsJobFinished());
        // A successful auto-login posts no notification.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void hotspotJobWithoutCredentialsNotifiesAndOpensEnter() {
        assertTrue(MainActivity.noSentinel());
        runJob(JOB_HOTSPOT);
        // The "FreeWiFi found" notification has id 1.
        await("notification", () -> shadowOf(notificationManager()).getNotification(1) != null);
        assertNull(sHotspot.session(IP));

        android.app.Notification found = shadowOf(notificationManager()).getNotification(1);
        assertEquals(res().getString(R.string.notif_connect_title),
                found.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // The notification's content intent is replayed as the app's launch intent.
        Intent open = shadowOf(found.contentIntent).getSavedIntent();
        startApp(open);
        assertPage(FreeWifiEnterFragment.class);
        assertEquals(ViewPagerAdapter.ITEM_FREEWIFI,
                ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
        // Opening the app from it removes notification id 1.
        assertNull(shadowOf(notificationManager()).getNotification(1));
    }

    // ---- helpers ----

    /** A new cabinet account logged in on page 0, with no FreeWiFi number: Enter leads to adding one. */
    private void openAddNumber(String login, String password) {
        // The paid-till value is one day ahead (now + 86400 s).
        sApi.addAccount(login, password, "100606", 10.0, "руб.", "Домашний",
                System.currentTimeMillis() / 1000 + 86400);
        onFreeWifiPortal();
        // Logs in on the cabinet page, since only a logged-in account offers adding a number.
        mActivity.findViewById(R.id.button_login).performClick();
        idle();
        View form = page(ViewPagerAdapter.ITEM_CABINET).getView();
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        int refreshes = sApi.received("user/free-wifi/numbers").size();
        form.findViewById(R.id.sign_in_button).performClick();
        // Waits for the login state, then for the numbers refresh the login starts.
        await("cabinet login", () -> mActivity.getCabinetState().getLoginState());
        // The numbers refresh that follows the login is answered before Add is pressed.
        await("numbers refresh", () -> sApi.received("user/free-wifi/numbers").size() > refreshes);
        // The refresh result is handled by an AsyncTask; draining ensures the app knows it has no
        // numbers before Enter is pressed.
        drainAsyncTasks();
        click(R.id.button_enter);
        assertPage(FreeWifiAddNumberFragment.class);
    }

    @Override
    protected MainActivity startApp(Intent intent) {
        // Remembers the activity for the tests and helpers that query it directly.
        mActivity = super.startApp(intent);
        return mActivity;
    }

    /** The app on its FreeWiFi page, the device on the FreeWiFi network behind the portal. */
    private void onFreeWifiPortal() {
        startApp();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(ViewPagerAdapter.ITEM_FREEWIFI);
        connectWifi(FREEWIFI);
        // The portal auth state means the hotspot answered and nobody is logged in.
        await("portal", () -> mActivity.getConnectState().getStatus() == ConnectState.FREEWIFI_AUTH);
        assertPage(FreeWifiMainFragment.class);
    }

    /** Stored credentials log the device in as it joins FreeWiFi; the page shows Status. */
    private void loggedInWithStoredCredentials(String number, String password) {
        sApi.addFreeWifiNumber(number, password);
        // Credentials must be stored before the app starts so joining FreeWiFi logs in by itself.
        storeCredentials(number, password);
        startApp();
        ((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(ViewPagerAdapter.ITEM_FREEWIFI);
        connectWifi(FREEWIFI);
        awaitPage(FreeWifiStatusFragment.class);
        assertEquals(number, sHotspot.session(IP).user);
    }

    private static void storeCredentials(String login, String password) {
        // commit() writes synchronously, so the values are on disk before the app or a job reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("freeWifiLogin", login).putString("freeWifiPassword", password).commit();
    }

    private static void phoneState(String state) {
        getContext().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idle so the app's receiver handles the broadcast before the next step.
        idle();
    }

    private static JobScheduler jobScheduler() {
        return (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs a WorkerJobService job as JobScheduler would. The service is kept, as the system keeps
     * a running job's service: HotspotRequest holds its worker only weakly.
     */
    private void runJob(int jobId) {
        // A new service for each run; it stays referenced in `mJobService` while its job works.
        mJobService = Robolectric.setupService(WorkerJobService.class);
        mJobService.onStartJob(AppSteps.jobParams(jobId));
    }

    /** AsyncTasks run one after another: this one ends after every task started before it. */
    private static void drainAsyncTasks() {
        // One-element array so the anonymous task can set the flag.
        boolean[] done = new boolean[1];
        // On the serial executor, this task's onPostExecute comes after all earlier tasks have
        // finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        await("earlier tasks", () -> done[0]);
    }

    /** Waits for the servers without running the main looper, so no answer reaches the app yet. */
    private static void waitWithoutLooper(java.util.function.BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 s, then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so the test fails instead of looping on.
                throw new IllegalStateException(e);
            }
        }
    }

    private static Resources res() {
        return getContext().getResources();
    }

    private View view(int id) {
        // Looks only inside the FreeWiFi page's view; failure names the resource entry.
        View v = page(ViewPagerAdapter.ITEM_FREEWIFI).getView().findViewById(id);
        assertNotNull("view " + res().getResourceEntryName(id), v);
        return v;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        // Idles the main looper so the click's posted work finishes before the caller asserts.
        assertTrue(view(id).performClick());
        idle();
    }

    /** The text of the page's error box, or null while it is hidden. */
    private String errorText() {
        View box = view(R.id.error_message);
        return box.getVisibility() == View.VISIBLE
                ? ((TextView) box.findViewById(R.id.message)).getText().toString() : null;
    }

    private int bulbColor() {
        // Reads the bulb's colour from its GradientDrawable background.
        return ((GradientDrawable) view(R.id.bulb).getBackground()).getColor().getDefaultColor();
    }

    private void assertPage(Class<?> cls) {
        // Checks the exact class, unlike `awaitPage`, which also accepts subclasses and waits.
        assertEquals(cls, page(ViewPagerAdapter.ITEM_FREEWIFI).getClass());
    }

    private void awaitPage(Class<?> cls) {
        await(cls.getSimpleName(), () -> cls.isInstance(page(ViewPagerAdapter.ITEM_FREEWIFI)));
    }
}
