/*
 * Drives the settings screen under Robolectric and checks what each change stores and schedules.
 * settingsIntent opens the screen from MainActivity's menu and keeps the intent it started, so
 * screen can rebuild the same SettingsActivity twice; the second build proves the values were
 * kept. clickRow flips a preference by clicking its list row. The results are read back through
 * Keys and the pending jobs. The threshold test then runs the preference sync job and reads the
 * account held by the shared replacement API server.
 */
package net.valnoria.mobilecabinet;

import static net.valnoria.mobilecabinet.AppSteps.runJob;
import static net.valnoria.mobilecabinet.AppSteps.pendingJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import net.valnoria.mobilecabinet.preferences.Keys;
import net.valnoria.mobilecabinet.preferences.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import replacement.ApiServer;

/** Settings: the switches, the money threshold and its sync to user/notification. */
public class SettingsTest extends AppTestCase {

    /**
     * Job ids passed to pendingJob and runJob. The hotspot job must be pending after login and
     * gone once auto-login is switched off.
     */
    private static final int JOB_HOTSPOT = 0;
    private static final int JOB_PREFERENCE_SYNC = 2;

    /**
     * Clicks the settings menu item and returns the intent it started, failing unless that intent
     * targets SettingsActivity.
     */
    private static Intent settingsIntent(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds and fully sets up a SettingsActivity from the intent and drains pending work first,
     * so the preference fragment in the content view has been created before it is returned.
     */
    private static PreferenceFragmentCompat screen(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Clicks the row whose title text equals the given string resource, then drains pending work;
     * fails if no row matches.
     */
    private static void clickRow(PreferenceFragmentCompat screen, int title) {
        RecyclerView list = screen.getListView();
        // The list has no real window, so it is measured and laid out by hand. 1 << 30 is the
        // exact measure mode, which makes the list 1080 by 1920 pixels and binds its visible rows
        // as children.
        list.measure(1080 | 1 << 30, 1920 | 1 << 30);
        list.layout(0, 0, 1080, 1920);
        // Only rows bound by that layout are searched, so a preference lying below the first 1920
        // pixels would not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(android.R.id.title);
            if (text != null && screen.getString(title).equals(text.getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + screen.getString(title));
    }

    @Test
    public void settingsKeepSwitchesAndSyncMoneyThreshold() {
        // The random suffix keeps the login unique on the replacement server, which all tests
        // share.
        String login = "s1-" + UUID.randomUUID();
        ApiServer.Account account = sApi.addAccount(login, "pass-s1", "77001", 12.5, "руб.", "Базовый", 0);
        MainActivity main = startApp();
        connectWifi("HomeNet");
        AppSteps.logIn(main, login, "pass-s1");
        Intent intent = settingsIntent(main);
        PreferenceFragmentCompat screen = screen(intent);

        // Login with auto-login on leaves the hotspot job pending; clicking that row turns
        // auto-login off and must cancel the job.
        assertNotNull(pendingJob(JOB_HOTSPOT));
        clickRow(screen, R.string.pref_title_auto_login);
        clickRow(screen, R.string.pref_title_echo_suppress);
        assertFalse(Keys.isHotspotAutoLoginEnabled(getContext()));
        assertTrue(Keys.isEchoSuppressionEnabled(getContext()));
        assertNull(pendingJob(JOB_HOTSPOT));

        // This row opens a dialog fragment kept under the preference library's dialog tag. Its
        // switch, amount field and positive button are driven directly, and the stored threshold
        // must then read enabled, 150.
        clickRow(screen, R.string.pref_title_money_notif);
        Dialog dialog = ((DialogFragment) screen.getFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((SwitchCompat) dialog.findViewById(R.id.switch_widget)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.amount)).setText("150");
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        Keys.MoneyNotification money = Keys.getMoneyNotification(getContext());
        assertTrue(money.enabled);
        assertEquals(150, money.money);

        // The sync job pushes the stored threshold to the server. The reads hold sApi's monitor
        // while checking the account fields the server wrote.
        runJob(JOB_PREFERENCE_SYNC);
        synchronized (sApi) {
            assertTrue(account.notifyEnabled);
            assertEquals(150, account.notifyMoney);
        }

        // Opened again, the screen shows the kept values.
        screen = screen(intent);
        // A fragment rebuilt from the same intent shows the switches as they were stored.
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("pref_auto_login")).isChecked());
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("pref_echo_suppress")).isChecked());
    }

    @Test
    public void moneyThresholdNeedsCabinetLogin() {
        Intent intent = settingsIntent(startApp());
        // The default of true means a missing extra also fails the assertion. Without a login the
        // money row must be disabled.
        assertFalse(intent.getBooleanExtra(SettingsActivity.KEY_USER_CABINET_LOGGED, true));
        assertFalse(screen(intent).findPreference("pref_money_notif").isEnabled());
    }
}
