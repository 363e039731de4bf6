/*
 * Runs the cabinet page of MainActivity end to end against the shared replacement API server
 * `sApi`, covering login, the account screen, logout, deferrals, connection requests, contacts,
 * feedback and the stats job. Each test starts the app and joins the "Home" Wi-Fi through
 * `openCabinetMenu`. It then drives the page with the `view`, `text`, `click` and `shown` helpers
 * and checks what the server received through `last` and `sApi.received`. Account logins come from
 * `unique`, so tests never collide on the one server that all of them share. Clicks idle the main
 * looper before returning, so each later assertion sees the page's new state.
 */
package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.valnoria.mobilecabinet.fragments.CabinetDeferPayActiveFragment;
import net.valnoria.mobilecabinet.fragments.CabinetDeferPayInfoFragment;
import net.valnoria.mobilecabinet.fragments.CabinetInfoFragment;
import net.valnoria.mobilecabinet.fragments.CabinetMainFragment;
import net.valnoria.mobilecabinet.fragments.ContactsFragment;
import net.valnoria.mobilecabinet.fragments.PayFragment;
import net.valnoria.mobilecabinet.net.CabinetState;
import net.valnoria.mobilecabinet.net.FeedbackQueue;
import net.valnoria.mobilecabinet.preferences.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import replacement.ApiServer;

/** The cabinet page's jobs, run from MainActivity against the replacement API server. */
public class CabinetTest extends AppTestCase {

    /**
     * Currency text passed to every added account and expected back verbatim on balance and offer
     * views.
     */
    private static final String CURRENCY = "руб.";
    /** 2030-01-01, Unix seconds. */
    private static final long PAID_TILL = 1893456000L;

    // ---- log in ----

    @Test
    public void loginChecksFieldsShowsServerErrorThenOpensAccount() throws Exception {
        // The nanoTime suffix keeps the login distinct from any account earlier tests added to the
        // shared server.
        String login = unique("c2");
        sApi.addAccount(login, "secret1", "200001", 10, CURRENCY, "Домашний", PAID_TILL);
        openCabinetMenu();
        click(R.id.button_login);

        // Count taken before the empty-field click, so the next comparison proves that validation
        // stopped the request locally.
        int sent = sApi.received("user/login").size();
        click(R.id.sign_in_button);
        assertEquals(string(R.string.error_field_required), String.valueOf(text(R.id.login).getError()));
        assertEquals(sent, sApi.received("user/login").size());

        text(R.id.login).setText(login);
        text(R.id.password).setText("wrong");
        click(R.id.sign_in_button);
        // The wrong password needs a server round trip, so the test waits for the error box
        // instead of asserting at once.
        await("the server's message", () -> isShown(R.id.error_message));
        assertEquals("Неверный логин или пароль", errorText());

        text(R.id.password).setText("secret1");
        click(R.id.sign_in_button);
        await("the account screen", () -> page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetInfoFragment);
        assertEquals("200001", shown(R.id.value_account));
        ApiServer.Received r = last("user/login");
        assertEquals(login, r.fields.get("username"));
        // The password must travel as the 32-digit lowercase hex MD5 of its UTF-8 bytes, as `md5`
        // computes it.
        assertEquals(md5("secret1"), r.fields.get("password"));
        assertEquals(Installation.androidId(getContext()), r.fields.get("device_id"));
    }

    // ---- account screen and refresh ----

    @Test
    public void accountScreenShowsStateAndRefreshesOnReturn() {
        // `loginAs` gives the account balance 150.5 and tariff "Домашний 100", which the
        // assertions below expect back.
        ApiServer.Account a = loginAs(unique("c3"), "pw3", "300003");
        String token = CabinetState.getToken(getContext());
        assertEquals("300003", shown(R.id.value_account));
        assertEquals("Домашний 100", shown(R.id.value_tariff));
        // The balance goes through the same format string with a float, so 150.5 is compared
        // exactly as the app would render it.
        assertEquals(string(R.string.info_balance_placeholder, 150.5f, CURRENCY), shown(R.id.value_balance));
        assertEquals(View.VISIBLE, view(R.id.layout_paidtill).getVisibility());
        // `PAID_TILL` is in seconds and `Utils.getDate` takes milliseconds, hence the factor of
        // 1000.
        assertEquals(Utils.getDate(PAID_TILL * 1000L), shown(R.id.value_paidtill));
        assertTrue(shown(R.id.update_time).startsWith("Обновлено"));
        assertEquals(string(R.string.cabinet_button_defer), shown(R.id.defer_info));

        // The account changes on the server; the app's return to the front refreshes the screen
        // from user/details.
        a.current = -20.25;
        a.blocked = "user";
        // The deferral ends 2 h 30 min 30 s (9030 s) from now; the extra 30 s keeps the minutes at
        // 30 while the test runs, so the screen shows 2 and 30.
        a.deferralUntil = System.currentTimeMillis() / 1000 + 2 * 3600 + 30 * 60 + 30;
        // Pause, stop, restart and resume mimic the app leaving and returning to the front, which
        // is what triggers the refresh.
        mController.pause().stop().restart().resume();
        String balance = string(R.string.info_balance_placeholder, -20.25f, CURRENCY);
        await("the refreshed balance", () -> balance.equals(shown(R.id.value_balance)));
        assertEquals(string(R.string.info_blocked), shown(R.id.value_tariff));
        assertEquals(View.GONE, view(R.id.layout_paidtill).getVisibility());
        assertEquals(string(R.string.deferpay_activated), shown(R.id.defer_info));
        assertEquals("2", shown(R.id.hours));
        assertEquals("30", shown(R.id.minutes));
        // The refresh must reuse the token saved at login, not a new one.
        assertEquals(token, last("user/details").token);
    }

    // ---- 401: a token the server no longer knows ----

    @Test
    public void unknownTokenOnRefreshShowsInvalidToken() {
        // Stored prefs make the app start as logged in, with a token the server never issued, so
        // the first refresh gets a 401.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("cabinetLogin", "gone").putString("cabinetAccount", "399999")
                .putString("cabinetToken", unique("stale")).apply();
        startApp();
        connectWifi("Home");
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetInfoFragment);
        await("the invalid-token message", () -> isShown(R.id.error_message));
        assertEquals(string(R.string.invalid_token), errorText());
    }

    // ---- log out ----

    @Test
    public void logoutAfterConfirmationClearsTheCabinet() {
        loginAs(unique("c4"), "pw4", "400004");
        String token = CabinetState.getToken(getContext());
        click(R.id.button_logout);
        // The confirmation is a DialogFragment found by its tag; nothing is cleared until its
        // positive button is pressed.
        AlertDialog dialog = dialog("exitCabinetDialog");
        assertEquals(string(R.string.text_exit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetMainFragment);
        // The logout request may arrive after the page switch, so the test waits for one that
        // carries the pre-logout token.
        await("the logout request", () -> !sApi.received("user/logout").isEmpty()
                && token.equals(last("user/logout").token));
        assertEquals(Installation.androidId(getContext()), last("user/logout").fields.get("device_id"));
        // After logout the stored token reads as the empty string.
        assertEquals("", CabinetState.getToken(getContext()));
        // After a full restart the cabinet still opens on the main menu, so the logout persists
        // across process restarts.
        restartApp();
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetMainFragment);
    }

    // ---- deferral offers ----

    @Test
    public void deferralOffersAreShownOnTheirScreen() {
        // Two offers are added; the test only checks the second one's hours (72), price (15.5) and
        // currency.
        ApiServer.Account a = sApi.addAccount(unique("c5"), "pw5", "500005", 5, CURRENCY, "Домашний", PAID_TILL)
                .addOffer(24, 24, 0, 30).addOffer(72, 48, 15.5, 30);
        // With the offer flag set, the account screen is expected to show the offer banner.
        a.offer = true;
        a.activeAsNumber = true;
        loginExisting(a.login, "pw5");
        assertEquals(string(R.string.cabinet_button_defer), shown(R.id.defer_info));
        click(R.id.button_defer);
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetDeferPayInfoFragment);
        View second = view(R.id.button_defer2);
        await("the offers", () -> "72".equals(shown(second, R.id.defer_time)));
        assertEquals("24", shown(view(R.id.button_defer1), R.id.defer_time));
        // The price is expected with exactly two decimals, as the `0.00` pattern formats it.
        assertEquals(new DecimalFormat("0.00").format(15.5f),
                shown(second, R.id.defer_price));
        assertEquals(CURRENCY, shown(second, R.id.defer_currency));
        // Sent as 1, the flag shows the offer as available, in the primary colour.
        assertEquals(getContext().getColor(R.color.colorPrimary),
                ((TextView) second.findViewById(R.id.defer_time)).getCurrentTextColor());
        // Set by `a.offer = true` above.
        assertEquals(View.VISIBLE, view(R.id.banner_offer).getVisibility());
    }

    // ---- activate a deferral ----

    @Test
    public void deferralIsActivatedWithTheAccountPassword() throws Exception {
        // A negative balance of -3 is set for this account.
        ApiServer.Account a = sApi.addAccount(unique("c6"), "pw6", "600006", -3, CURRENCY, "Домашний", PAID_TILL)
                .addOffer(24, 24, 0, 30).addOffer(72, 48, 15.5, 30);
        loginExisting(a.login, "pw6");
        click(R.id.button_defer);
        View second = view(R.id.button_defer2);
        await("the offers", () -> "72".equals(shown(second, R.id.defer_time)));
        // Tapping the 72-hour offer switches the page to the activation form.
        assertTrue(second.performClick());
        idle();
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetDeferPayActiveFragment);
        assertEquals(View.VISIBLE, view(R.id.activation_layout).getVisibility());

        text(R.id.password).setText("wrong");
        click(R.id.activate_button);
        await("the server's message", () -> isShown(R.id.error_message));
        assertEquals("Неверный пароль", errorText());
        // The server leaves the deferral unset after a refused password.
        assertEquals(0, a.deferralUntil);

        text(R.id.password).setText("pw6");
        click(R.id.activate_button);
        await("the account screen", () -> page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetInfoFragment);
        ApiServer.Received r = null;
        // Several user/deferral requests can reach the server; the loop keeps the last one with
        // fields, skipping requests sent without fields.
        for (ApiServer.Received d : sApi.received("user/deferral")) {
            r = d.fields.isEmpty() ? r : d;
        }
        assertEquals("72", r.fields.get("hours"));
        assertEquals(md5("pw6"), r.fields.get("password"));
        // The server recorded an end time in the future, so activation took effect there.
        assertTrue(a.deferralUntil > System.currentTimeMillis() / 1000);
        TextView requested = dialog("deferralResponse").findViewById(R.id.hours_requested);
        // `chooseUnit` picks the hour word for the count 72, so the expected text matches whatever
        // plural form the app uses.
        assertEquals(string(R.string.deferpay_service_activated, 72, string(Utils.chooseUnit(72, Utils.UNIT_HOUR))),
                requested.getText().toString());
        await("the deferral state", () -> string(R.string.deferpay_activated).equals(shown(R.id.defer_info)));
    }

    // ---- connection request ----

    @Test
    public void connectionRequestWithStreetSuggestions() {
        // A suffix of up to six digits from nanoTime keeps these street names apart from ones
        // earlier runs left on the server.
        String u = String.valueOf(System.nanoTime() % 1000000);
        sApi.addStreets("Кленовая " + u, "Кленовый переулок " + u, "Лесная " + u);
        openCabinetMenu();
        click(R.id.button_request);
        AutoCompleteTextView street = (AutoCompleteTextView) view(R.id.street);
        street.setText("Клен");
        // Advances the main looper's clock by 1.2 s so any delayed lookup posted after typing gets
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        await("street suggestions", () -> street.getAdapter() != null);
        // Only the typed prefix goes to request/street; the server does the matching.
        assertEquals("Клен", last("request/street").fields.get("street"));
        String suggestions = "";
        // Each item ends with ";", so the `contains` checks below match whole entries, not
        // fragments.
        for (int i = 0; i < street.getAdapter().getCount(); i++) {
            suggestions += street.getAdapter().getItem(i) + ";";
        }
        assertTrue(suggestions, suggestions.contains("Кленовая " + u + ";") && suggestions.contains("Кленовый переулок " + u + ";"));
        // The non-matching street was never offered.
        assertFalse(suggestions, suggestions.contains("Лесная"));

        text(R.id.name).setText("Пётр О'Коннор");
        text(R.id.mobile_phone).setText("+79001234567");
        street.setText("Кленовая " + u);
        text(R.id.house).setText("5");
        // With the flat field still empty, the send is refused before any request leaves.
        click(R.id.send_button);
        // The flat is still empty: nothing goes out.
        assertEquals(string(R.string.error_field_required), String.valueOf(text(R.id.flat).getError()));
        text(R.id.flat).setText("12");
        click(R.id.send_button);
        await("the confirmation", () -> isShown(R.id.error_message));
        assertEquals(string(R.string.req_sent), errorText());
        ApiServer.Received r = last("request");
        // The apostrophe in the name reaches the server as the HTML entity &#39;, so the request
        // escapes it.
        assertEquals("Пётр О&#39;Коннор", r.fields.get("name"));
        assertEquals("+79001234567", r.fields.get("m_phone"));
        assertEquals("Кленовая " + u, r.fields.get("street"));
        assertEquals("12", r.fields.get("flat"));
        // A successful send clears the form.
        assertEquals("", shown(R.id.name));
    }

    // ---- payment methods ----

    @Test
    public void paymentMethodsScreenAndBack() {
        openCabinetMenu();
        click(R.id.button_pay);
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof PayFragment);
        assertTrue(hasText(page(ViewPagerAdapter.ITEM_CABINET).getView(), string(R.string.label_pay_text)));
        // Back from the payment screen returns to the cabinet menu, not out of the activity.
        mController.get().onBackPressed();
        idle();
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetMainFragment);
    }

    // ---- contacts ----

    @Test
    public void contactsCallAfterPermissionAndWriteEmail() {
        openCabinetMenu();
        click(R.id.button_contacts);
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof ContactsFragment);
        // The zoomable picture takes the drags: the pager does not page meanwhile.
        assertNotNull(view(R.id.address_image));
        long t = SystemClock.uptimeMillis();
        // A touch-down on the pager reports as not handled while the contacts picture is shown.
        assertFalse(mController.get().findViewById(R.id.pager)
                .onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        ShadowActivity activity = shadowOf(mController.get());
        // The loop empties the queue of already-started activities, so the next reads see only
        // what the clicks below start.
        while (activity.getNextStartedActivity() != null) {
            // earlier starts are not this test's
        }

        click(R.id.phone_mobile1);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertNotNull(request);
        // No call before the permission (the system's permission screen is what started).
        for (Intent i; (i = activity.getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_CALL.equals(i.getAction()));
        }
        shadowOf((Application) getContext()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and 0 is `PackageManager.PERMISSION_GRANTED`, so every
        // requested permission reports as granted.
        int[] granted = new int[request.requestedPermissions.length];
        mController.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent call = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+380500000001", call.getDataString());

        click(R.id.email1);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SENDTO intent in `EXTRA_INTENT`.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(string(R.string.contact_email1), mail.getData().getSchemeSpecificPart());
        assertEquals(string(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- feedback ----

    @Test
    public void feedbackIsQueuedThenUploadedByTheQueueJob() throws Exception {
        openCabinetMenu();
        click(R.id.button_feedback);
        String message = "Отзыв " + unique("c10");
        // Job ids pending before the send, so the job the feedback schedules can be told apart.
        List<Integer> before = new ArrayList<>();
        for (JobInfo info : jobs().getAllPendingJobs()) {
            before.add(info.getId());
        }
        text(R.id.feedback_text).setText(message);
        click(R.id.send_button);
        assertEquals(string(R.string.feedback_sent), errorText());
        // The message first lands in the local `FeedbackQueue`; the upload happens only when the
        // job runs.
        assertFalse(new FeedbackQueue().isEmpty(getContext()));

        JobInfo job = null;
        // Takes a job whose id was not pending before the send; if several are new, the last one
        // listed wins.
        for (JobInfo info : jobs().getAllPendingJobs()) {
            if (!before.contains(info.getId())) {
                job = info;
            }
        }
        assertNotNull("no job scheduled for the feedback", job);
        runJob(job);
        JSONObject data = last("feedback").data;
        // The upload is tagged with version "2".
        assertEquals("2", last("feedback").fields.get("version"));
        JSONObject item = data.getJSONArray("list").getJSONObject(0);
        assertEquals(message, item.getString("message"));
        // Cabinet feedback carries the topic "lds"; the FreeWiFi page uses "wifi".
        assertEquals("lds", item.getString("topic"));
        // The record names the network without the quotes Android puts around it.
        assertEquals("Home", item.getString("apname"));
        assertEquals(Installation.androidId(getContext()), data.getString("device_id"));
        // A successful upload leaves the queue empty.
        assertTrue(new FeedbackQueue().isEmpty(getContext()));
    }

    // ---- stats job ----

    @Test
    public void statsJobSendsStatsAndReadsBackNotificationSettings() throws Exception {
        ApiServer.Account a = loginAs(unique("b1"), "pwb1", "700007");
        // Server-side notification settings that the stats job is expected to copy into local
        // preferences.
        a.notifyEnabled = true;
        a.notifyMoney = 77;
        String token = CabinetState.getToken(getContext());
        JobInfo stats = null;
        for (JobInfo info : jobs().getAllPendingJobs()) {
            // Identifies the stats job as the periodic pending job; the last periodic one found
            // wins.
            if (info.isPeriodic()) {
                stats = info;
            }
        }
        assertNotNull("the stats job is not scheduled", stats);
        runJob(stats);
        ApiServer.Received r = last("device/stats");
        assertEquals(token, r.token);
        assertEquals(Installation.androidId(getContext()), r.fields.get("device_id"));
        assertEquals("1.10", r.fields.get("version"));
        // The same job run also fetches user/notification with the cabinet token.
        assertEquals(token, last("user/notification").token);
        Keys.MoneyNotification mn = Keys.getMoneyNotification(getContext());
        assertTrue(mn.enabled);
        assertEquals(77, mn.money);
    }

    // ---- helpers ----

    private static String unique(String prefix) {
        // nanoTime keeps names unique on the server shared by all tests.
        return prefix + "_" + System.nanoTime();
    }

    /**
     * Starts the app on Home Wi-Fi and asserts the cabinet page shows its logged-out menu.
     */
    private void openCabinetMenu() {
        startApp();
        connectWifi("Home");
        assertTrue(page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetMainFragment);
    }

    /** Logs in through the login screen and waits for the account screen. */
    private ApiServer.Account loginAs(String login, String password, String number) {
        ApiServer.Account a = sApi.addAccount(login, password, number, 150.5, CURRENCY, "Домашний 100", PAID_TILL);
        loginExisting(login, password);
        return a;
    }

    /**
     * Fills the login form for an account already on the server and waits until the account screen
     * replaces it.
     */
    private void loginExisting(String login, String password) {
        openCabinetMenu();
        click(R.id.button_login);
        text(R.id.login).setText(login);
        text(R.id.password).setText(password);
        click(R.id.sign_in_button);
        await("the account screen", () -> page(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetInfoFragment);
    }

    /**
     * Destroys the activity instead of only stopping it, so the next start reads state from
     * storage.
     */
    private void restartApp() {
        mController.pause().stop().destroy();
        startApp();
        connectWifi("Home");
    }

    /**
     * Fails with the tag in the message if no such dialog fragment is attached.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) mController.get().getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return (AlertDialog) f.getDialog();
    }

    private static JobScheduler jobs() {
        return (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Runs a scheduled job through the app's JobService, as the system would, until it reports back. */
    private static void runJob(JobInfo info) {
        // A job that asks to be rescheduled counts as failed.
        assertFalse("the job asks to be rescheduled", AppSteps.runJob(info.getId()).getIsRescheduleNeeded());
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals `s` exactly.
     */
    private static boolean hasText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only inside the cabinet page's fragment view; failure names the id and the fragment.
     */
    private View view(int id) {
        View v = page(ViewPagerAdapter.ITEM_CABINET).getView().findViewById(id);
        assertNotNull("no view " + id + " on " + page(ViewPagerAdapter.ITEM_CABINET), v);
        return v;
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    private void click(int id) {
        // After the click the main looper is idled so posted UI work finishes before the caller
        // asserts.
        assertTrue(view(id).performClick());
        idle();
    }

    private String shown(int id) {
        return text(id).getText().toString();
    }

    private static String shown(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean isShown(int id) {
        // False while the page's fragment has no view yet, so `await` can poll it during page
        // switches.
        return page(ViewPagerAdapter.ITEM_CABINET).getView() != null && view(id).getVisibility() == View.VISIBLE;
    }

    private String errorText() {
        // The error box is a container; its visible text sits in its `message` child.
        return shown(view(R.id.error_message), R.id.message);
    }

    private static String string(int id, Object... args) {
        return getContext().getString(id, args);
    }

    private static ApiServer.Received last(String path) {
        List<ApiServer.Received> list = sApi.received(path);
        assertFalse("nothing reached " + path, list.isEmpty());
        return list.get(list.size() - 1);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x zero-pads, so a digest
        // starting with a zero byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }
}
