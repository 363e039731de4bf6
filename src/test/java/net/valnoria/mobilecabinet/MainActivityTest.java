/*
 * Tests the main screen's start, its version check, the About dialog and the jobs it schedules, by
 * driving MainActivity under Robolectric against the replacement ApiServer in sApi. Each test
 * calls startApp, which leaves the running screen in mController, and tests that need a fresh
 * screen close that controller before starting again. sApi is static and keeps every request it
 * has received, so tests count requests before acting or search all of them instead of expecting
 * an exact total. The version reply is reset in a finally block because later tests read the
 * default version.
 */
package net.valnoria.mobilecabinet;

import static net.valnoria.mobilecabinet.AppSteps.findAll;
import static net.valnoria.mobilecabinet.AppSteps.jobParams;
import static net.valnoria.mobilecabinet.AppSteps.runJob;
import static net.valnoria.mobilecabinet.AppSteps.jobService;
import static net.valnoria.mobilecabinet.AppSteps.pendingJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.valnoria.mobilecabinet.fragments.CabinetMainFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiEnterFragment;
import net.valnoria.mobilecabinet.fragments.FreeWifiMainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import replacement.ApiServer;

/** Start and version check, About, the jobs scheduled at start. */
public class MainActivityTest extends AppTestCase {

    /**
     * Job ids as scheduled by the app; pendingJob and runJob from AppSteps look jobs up by these
     * ids.
     */
    private static final int JOB_HOTSPOT = 0;
    private static final int JOB_STATS_SEND = 1;
    /**
     * Id of the free Wi-Fi notification; the shadow NotificationManager returns null for it once
     * the app cancels it.
     */
    private static final int NOTIFICATION_FREEWIFI = 1;

    @Test
    public void launcherStartShowsBothPages() {
        // The titles are read from the TextViews inside the first PagerTabStrip of the window, and
        // joined into the failure message so a wrong title is visible.
        MainActivity main = startApp();
        List<String> titles = new ArrayList<>();
        for (TextView v : findAll(findAll(main.getWindow().getDecorView(), PagerTabStrip.class).get(0), TextView.class)) {
            titles.add(v.getText().toString());
        }
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.title_lds_page)));
        assertTrue(titles.toString(), titles.contains(main.getString(R.string.title_freewifi_page)));
        // page returns the fragment currently shown at the given pager position.
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetMainFragment);
        assertTrue(page(ViewPagerAdapter.ITEM_FREEWIFI) instanceof FreeWifiMainFragment);
    }

    @Test
    public void versionReplyRecommendsOrForcesUpgrade() {
        try {
            // A newer version (62, above the 61 restored in finally) with 0 in the second slot;
            // here that yields the dismissable dialog, while 62 in that slot later yields the
            // forced upgrade screen.
            sApi.setVersion(62, 0, "1.11", "Исправления ошибок");
            // Started without a network, the app checks its version once one arrives.
            shadowOf((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            // Counting version requests before start lets the next assertion prove that a start
            // without a network sends none.
            int checks = sApi.received("version").size();
            MainActivity main = startApp();
            assertEquals(checks, sApi.received("version").size());
            // Gaining a network is what triggers the check, so the dialog can only appear after
            // this line.
            connectWifi("HomeNet");
            await("upgrade dialog", () -> main.getSupportFragmentManager().findFragmentByTag("upgradeDialog") != null);
            AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("upgradeDialog")).getDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.version)).getText().toString().contains("1.11"));
            // The positive button opens the store page through ACTION_VIEW, and the screen keeps
            // running because this upgrade is optional.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=net.valnoria.mobilecabinet", store.getDataString());
            assertFalse(main.isFinishing());
            // Closing the screen makes the next startApp build a new activity that checks the
            // version again.
            mController.close();

            // A comment longer than the screen: the quit button still stays on it.
            String comment = "Эта версия больше не поддерживается" + "\nИсправления ошибок".repeat(40);
            // The same version number now with 62 in the second slot, which makes the start finish
            // the screen and open UpgradeActivity.
            sApi.setVersion(62, 62, "1.11", comment);
            MainActivity old = startApp();
            // The reply arrives asynchronously, so the test polls until the screen has asked to
            // start an activity.
            await("upgrade screen", () -> shadowOf(old).peekNextStartedActivity() != null);
            Intent upgrade = shadowOf(old).getNextStartedActivity();
            assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
            assertTrue(old.isFinishing());
            // Robolectric only records started activities, so UpgradeActivity is built from the
            // captured intent to run as the system would.
            ActivityController<UpgradeActivity> upgradeController =
                    Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup();
            UpgradeActivity screen = upgradeController.get();
            assertEquals(comment, ((TextView) screen.findViewById(R.id.details)).getText().toString());
            // Giving the window focus and idling lets layout finish before the button's position
            // is read.
            upgradeController.windowFocusChanged(true);
            idle();
            View quit = screen.findViewById(R.id.button_quit);
            int[] at = new int[2];
            quit.getLocationOnScreen(at);
            // The button's bottom edge, its top plus its height, must not pass the display's
            // height.
            assertTrue("quit button at " + at[1], at[1] + quit.getHeight()
                    <= screen.getWindowManager().getDefaultDisplay().getHeight());
        } finally {
            // Restores the default reply so later tests, such as the About dialog's, see version
            // 1.10.
            sApi.setVersion(61, 0, "1.10", "");
        }
    }

    @Test
    public void credentialRequiredOpensEnterScreen() {
        // The notification is posted first so the test can show that opening the enter screen
        // cancels it.
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.notifyFreeWifi(getContext());
        assertNotNull(shadowOf(nm).getNotification(NOTIFICATION_FREEWIFI));
        Intent launcher = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        // The launcher intent with the credential_required extra opens the free Wi-Fi page on its
        // enter fragment.
        MainActivity main = startApp(new Intent(launcher).putExtra("credential_required", 0));
        assertEquals(ViewPagerAdapter.ITEM_FREEWIFI, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(page(ViewPagerAdapter.ITEM_FREEWIFI) instanceof FreeWifiEnterFragment);
        assertNull(shadowOf(nm).getNotification(NOTIFICATION_FREEWIFI));
        mController.close();

        // The notification's intent reaches a running main screen (SINGLE_TOP).
        main = startApp();
        // Without the extra the free Wi-Fi page starts on its main fragment.
        assertTrue(page(ViewPagerAdapter.ITEM_FREEWIFI) instanceof FreeWifiMainFragment);
        Notification.notifyFreeWifi(getContext());
        mController.newIntent(new Intent(getContext(), MainActivity.class).putExtra("credential_required", 0));
        idle();
        assertEquals(ViewPagerAdapter.ITEM_FREEWIFI, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(page(ViewPagerAdapter.ITEM_FREEWIFI) instanceof FreeWifiEnterFragment);
        assertNull(shadowOf(nm).getNotification(NOTIFICATION_FREEWIFI));
    }

    @Test
    public void aboutDialogFromMenu() {
        MainActivity main = startApp();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_about));
        idle();
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("about");
        assertTrue(about.getDialog().isShowing());
        assertTrue(((TextView) about.getDialog().findViewById(R.id.version)).getText().toString().contains("1.10"));
    }

    @Test
    public void startSchedulesHotspotAndStatsJobs() {
        startApp();
        // The hotspot job is one-shot with a minimum delay of 15000 ms, that is 15 s.
        assertEquals(15000L, pendingJob(JOB_HOTSPOT).getMinLatencyMillis());
        JobInfo stats = pendingJob(JOB_STATS_SEND);
        assertTrue(stats.isPeriodic());
        // 15 * 60 * 1000 = 900000 ms, a period of 15 minutes.
        assertEquals(15 * 60 * 1000L, stats.getIntervalMillis());

        // runJob executes the job; every stats request sApi has ever received is searched, since
        // earlier tests may have sent some, for one carrying this device's id.
        runJob(JOB_STATS_SEND);
        boolean sent = false;
        for (ApiServer.Received r : sApi.received("device/stats")) {
            sent |= mDeviceId.equals(r.fields.get("device_id"));
        }
        assertTrue(sent);
    }

    @Test
    public void hotspotJobRunsOnlyWithoutTheAppAndWithAutoLogin() {
        startApp();
        JobInfo before = pendingJob(JOB_HOTSPOT);
        // While the main screen is in front it does the hotspot work; the job only comes back later.
        assertFalse(jobService().onStartJob(jobParams(JOB_HOTSPOT)));
        assertNotSame(before, pendingJob(JOB_HOTSPOT));
        mController.close();
        // With the screen closed the job runs as a background job.
        runJob(JOB_HOTSPOT);

        // Cancelling all jobs makes the following assertions depend only on the next start.
        getContext().getSystemService(JobScheduler.class).cancelAll();
        // commit writes synchronously, so the start below already sees auto-login switched off.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pref_auto_login", false).commit();
        startApp();
        assertNull(pendingJob(JOB_HOTSPOT));
        assertNotNull(pendingJob(JOB_STATS_SEND));
    }
}
