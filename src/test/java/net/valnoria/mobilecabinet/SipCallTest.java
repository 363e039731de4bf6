/*
 * Exercises the operator call end to end against the replacement API and SIP servers. prepare adds
 * a free line and sets the device id; openCallScreen walks MainActivity's menu and the microphone
 * permission into SipCallActivity; call taps the call button and waits for the INVITE outcome in
 * the SIP log. freed and line check at the API which line this device holds. The rating tests, and
 * the traceroute tests that build TracerouteThread directly, end in upload, which runs the queued
 * job and returns the entry sent to callback/rate. closeScreens destroys both activities after
 * each test.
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
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import net.valnoria.mobilecabinet.net.NetworkDiagnosticInfoQueue;
import net.valnoria.mobilecabinet.net.TracerouteThread;
import net.valnoria.mobilecabinet.sip.SipCallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import replacement.ApiServer;

/**
 * The operator call from MainActivity's menu through the call screen, its rating, and
 * the traceroute library behind the rating. Every test touching TracerouteThread stays in this
 * class: its JNI library loads into one class loader per JVM.
 */
public class SipCallTest extends AppTestCase {

    /**
     * Per-test state. mDevice matches this test's held line and its free request at the API;
     * mOperator is the number the expected INVITE must carry.
     */
    private String mDevice;
    private String mOperator;
    private SipCallActivity mCall;
    /**
     * Kept to drive the call screen's lifecycle within a test and to destroy it in closeScreens.
     */
    private ActivityController<SipCallActivity> mCallController;

    /**
     * A free SIP line more, known to the API and the SIP server (the API hands out the first free
     * one), the operator's number and this test's own device.
     */
    private void prepare(String device, String operator) {
        // The same login and secret go to both servers, so the line the API hands out can register
        // with the SIP server. ANDROID_ID is set to the device string, which freed and line then
        // expect as device_id and holder.
        mDevice = device;
        mOperator = operator;
        String login = "cb-" + device;
        sApi.addSipLine(login, login + "-secret");
        sSip.addAccount(login, login + "-secret");
        sApi.setOperator(operator);
        Settings.Secure.putString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    @After
    public void closeScreens() {
        // The SIP events go through a process-wide LocalBroadcastManager: screens left open would
        // answer the next test's events.
        if (mCallController != null) {
            // Runs the full pause, stop, destroy order on each screen that was built.
            mCallController.pause().stop().destroy();
        }
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** MainActivity's call item, shown once the version reply has a sip block, opens the call screen. */
    private void openCallScreen() {
        MainActivity main = startApp();
        connectWifi("HomeNet");
        // Checks that the Wi-Fi setup gives the loopback address before the menu is examined.
        assertEquals("127.0.0.1", MACKeeper.getIpAddress());
        // A RoboMenu stands in for the action bar. The call item appears only after the version
        // reply, so onPrepareOptionsMenu is re-run inside the await until the item becomes
        // visible.
        Menu menu = new RoboMenu(getContext());
        main.onCreateOptionsMenu(menu);
        MenuItem call = menu.findItem(R.id.action_call);
        await("the call item", () -> {
            main.onPrepareOptionsMenu(menu);
            return call.isVisible();
        });
        // The call asks for the microphone first: refused, no call starts.
        main.onOptionsItemSelected(call);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Drops any activity already started, so the one-second wait that follows sees only new
        // starts; none may appear after the refusal.
        shadowOf(main).getNextStartedActivity();
        long end = System.currentTimeMillis() + 1000;
        await("a second without a call", () -> {
            assertNull(shadowOf(main).peekNextStartedActivity());
            return System.currentTimeMillis() > end;
        });
        // The permission is granted in the shadow application as well as reported as granted, and
        // only then may the call screen start.
        shadowOf((Application) getContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await("the call screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SipCallActivity.class.getName(), intent.getComponent().getClassName());
        // The call screen receives the name of the access point the phone is on.
        assertEquals("HomeNet", intent.getStringExtra(SipCallActivity.KEY_ACCESS_POINT_NAME));
        mCallController = Robolectric.buildActivity(SipCallActivity.class, intent).setup();
        mCall = mCallController.get();
        connectWifi("HomeNet");
    }

    /** Taps Call, waits until the SIP server answered the INVITE with answer; returns the SIP login used. */
    private String call(String answer) {
        View button = mCall.findViewById(R.id.button_call);
        await("the call button", button::isEnabled);
        // The API hands out the first free line.
        String login = null;
        for (ApiServer.SipLine line : sApi.sipLines()) {
            if (login == null && line.holder == null) {
                login = line.login;
            }
        }
        final String expected = "INVITE " + login + " " + mOperator + " " + answer;
        button.performClick();
        await("the call", () -> sSip.getLog().contains(expected));
        // Besides the INVITE, the line must have registered successfully with the SIP server.
        assertTrue(sSip.getLog().contains("REGISTER " + login + " 200"));
        return login;
    }

    /** A call to the operator, without rating, answered in PCMU; returns the SIP login used. */
    private String answeredCall(String device, String operator) {
        prepare(device, operator);
        // Rating is switched off so no stars dialog follows the hang-up. A visible chronometer is
        // the sign that the call was answered.
        sApi.setRateCall(false, null);
        openCallScreen();
        String login = call("200 PCMU");
        await("the answered call", () -> mCall.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);
        return login;
    }

    private String status() {
        TextView status = mCall.findViewById(R.id.status);
        // A hidden status reads as null, so assertNull(status()) means no status is shown.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    /** The number was given back with callback/number/free by this test's device, and its line is free. */
    private boolean freed() {
        // Returns true only when this device has sent callback/number/free and no line still names
        // it as holder. It returns false while either is missing, which lets await poll it.
        for (ApiServer.Received r : sApi.received("callback/number/free")) {
            if (mDevice.equals(r.fields.get("device_id"))) {
                return line() == null;
            }
        }
        return false;
    }

    /** The line this test's device holds, or null. */
    private ApiServer.SipLine line() {
        // Returns the first line whose holder is this device.
        for (ApiServer.SipLine line : sApi.sipLines()) {
            if (mDevice.equals(line.holder)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void callTheOperatorThenHangUp() {
        String login = answeredCall("device-p1", "0200");
        // The line the device holds is the same one that registered and sent the INVITE.
        assertEquals(login, line().login);
        View chronometer = mCall.findViewById(R.id.chronometer);
        assertNull(status());

        // The finish text and the hidden chronometer are set at once on hang-up. The BYE and the
        // free request reach the servers later, hence the awaits.
        mCall.findViewById(R.id.button_hangup).performClick();
        idle();
        assertEquals(getContext().getString(R.string.text_sip_finish_call), status());
        assertEquals(View.INVISIBLE, chronometer.getVisibility());
        await("BYE", () -> sSip.getLog().contains("BYE from " + login));
        await("the number freed", this::freed);
    }

    @Test
    public void refusedNumberGivesTheCallButtonBack() {
        prepare("device-noline", "0201");
        sApi.setRateCall(false, null);
        openCallScreen();
        // Every line is taken: the API refuses a number.
        List<ApiServer.SipLine> taken = new java.util.ArrayList<>();
        for (ApiServer.SipLine line : sApi.sipLines()) {
            if (line.holder == null) {
                line.holder = "someone-else";
                taken.add(line);
            }
        }
        View button = mCall.findViewById(R.id.button_call);
        try {
            await("the call button", button::isEnabled);
            button.performClick();
            await("the refusal", () -> ((TextView) mCall.findViewById(R.id.message)).getText().toString()
                    .equals("Все линии заняты, попробуйте позже"));
        } finally {
            for (ApiServer.SipLine line : taken) {
                line.holder = null;
            }
        }
        // After the refusal the call button is enabled again and no status shows.
        assertTrue(button.isEnabled());
        assertNull(status());
    }

    @Test
    public void operatorAnsweringPcmaIsHeardInPcma() {
        prepare("device-pcma", "0202");
        sApi.setRateCall(false, null);
        // The finally turns the PCMA preference off even if the call fails, since sSip is shared
        // by every test in the run.
        sSip.setPreferPcma(true);
        try {
            openCallScreen();
            call("200 PCMA");
            await("the answered call", () -> mCall.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);
        } finally {
            sSip.setPreferPcma(false);
        }
        // Keeps the last "join " message logged under the RTP tag, so a later join overrides
        // earlier ones; the assertion message prints it.
        String joined = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTP")) {
            joined = item.msg.startsWith("join ") ? item.msg : joined;
        }
        assertTrue(joined, joined.contains("codec=PCMA/8000"));
    }

    @Test
    public void operatorHangingUpWhileTheScreenIsOffEndsTheCall() throws Exception {
        String login = answeredCall("device-off", "0203");
        View chronometer = mCall.findViewById(R.id.chronometer);

        // With the screen stopped, the operator's hang-up must still free the number. After
        // resuming, the chronometer is already hidden.
        mCallController.pause().stop();
        assertTrue(sSip.hangUp(login));
        await("the number freed", this::freed);
        mCallController.start().resume();
        assertEquals(View.INVISIBLE, chronometer.getVisibility());
    }

    @Test
    public void keepAliveAndReInviteGetValidAnswers() throws Exception {
        String login = answeredCall("device-keep", "0204");
        View chronometer = mCall.findViewById(R.id.chronometer);

        // The keep-alive OPTIONS must get a 200. A re-INVITE the phone cannot accept gets a 488,
        // and the chronometer shows the call going on.
        sSip.sendOptions(login);
        await("the OPTIONS answer", () -> sSip.getLog().contains("OPTIONS to " + login + " answered 200"));
        // A re-INVITE the phone cannot take is refused, and the call goes on.
        assertTrue(sSip.reInvite(login));
        await("the re-INVITE answer", () -> sSip.getLog().contains("INVITE to " + login + " answered 488"));
        assertEquals(View.VISIBLE, chronometer.getVisibility());
    }

    @Test
    public void busyOperatorShowsTheBusyText() {
        prepare("device-busy", "0486");
        sApi.setRateCall(false, null);
        // The SIP server marks 0486 busy, so the INVITE gets a 486. The busy text shows, and the
        // number is still given back.
        sSip.setBusy("0486", true);
        openCallScreen();
        call("486");
        await("the busy text", () -> getContext().getString(R.string.text_sip_busy_here).equals(status()));
        assertEquals(View.INVISIBLE, mCall.findViewById(R.id.chronometer).getVisibility());
        await("the number freed", this::freed);
    }

    @Test
    public void rateTheCallWithItsDiagnostics() throws Exception {
        prepare("device-p2", "0300");
        sApi.setRateCall(true, "127.0.0.1");
        // Counts earlier rating uploads, so upload returns only the one this test causes.
        final int rated = sApi.received("callback/rate").size();
        try {
            openCallScreen();
            call("200 PCMU");
            View chronometer = mCall.findViewById(R.id.chronometer);
            await("the answered call", () -> chronometer.getVisibility() == View.VISIBLE);
            mCall.findViewById(R.id.button_hangup).performClick();
            idle();
        } finally {
            // Rating is switched off in the finally because the API server is shared.
            sApi.setRateCall(false, null);
        }

        // The stars dialog is found by the tag "call_eval". Its negative button stays disabled
        // until a star is picked, and is then used to send the rating.
        DialogFragment stars = (DialogFragment) mCall.getSupportFragmentManager().findFragmentByTag("call_eval");
        assertNotNull("the stars dialog", stars);
        AlertDialog dialog = (AlertDialog) stars.getDialog();
        assertFalse(dialog.getButton(Dialog.BUTTON_NEGATIVE).isEnabled());
        dialog.findViewById(R.id.star4).performClick();
        assertEquals(getContext().getString(R.string.text_eval_eval4),
                ((TextView) dialog.findViewById(R.id.quality_desc)).getText().toString());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();

        JSONObject entry = upload(rated);
        // After star4 is tapped the uploaded rate is 3, whereas setStarIndex(4) in the traceroute
        // test uploads 4. The traceroute address matches the one given to setRateCall.
        assertEquals(3, entry.getInt("rate"));
        assertFalse(entry.getString("call_id").isEmpty());
        assertEquals("00:11:22:33:44:55", entry.getString("apmac"));
        assertTrue(entry.getJSONArray("ping").length() > 0);
        assertEquals("127.0.0.1", entry.getJSONObject("traceroute").getString("address"));
    }

    @Test
    public void tracerouteOfThisMachine() throws Exception {
        final int rated = sApi.received("callback/rate").size();
        // Built without any call. The call id and star index are set after start(), and both still
        // appear in the uploaded entry.
        TracerouteThread thread = new TracerouteThread(getContext(), null, "127.0.0.1", "\"Lab\"", "aa:bb:cc:dd:ee:ff");
        thread.start();
        thread.setCallId("call-1@127.0.0.1");
        thread.setStarIndex(4);

        JSONObject entry = upload(rated);
        assertFalse(entry.has("tr_error"));
        JSONObject trace = entry.getJSONObject("traceroute");
        assertEquals("127.0.0.1", trace.getString("host"));
        assertEquals(30, trace.getInt("num_hops_max"));
        JSONArray hops = trace.getJSONArray("hops");
        // Loopback is one hop: the destination itself answers the first TTL.
        assertEquals(1, hops.length());
        assertEquals(1, hops.getJSONObject(0).getInt("ttl"));
        JSONArray probes = hops.getJSONObject(0).getJSONArray("probes");
        assertEquals(3, probes.length());
        for (int i = 0; i < probes.length(); i++) {
            JSONObject probe = probes.getJSONObject(i);
            assertEquals("127.0.0.1", probe.getString("address"));
            assertFalse(probe.toString(), probe.has("error"));
            assertTrue(Double.parseDouble(probe.getString("msec")) >= 0);
        }
        // The ping output lines are joined so the summary line can be searched; four packets are
        // sent and four received.
        String ping = entry.getJSONArray("ping").join("\n");
        assertTrue(ping, ping.contains("4 packets transmitted, 4 received"));
        assertEquals(4, entry.getInt("rate"));
        assertEquals("call-1@127.0.0.1", entry.getString("call_id"));
    }

    @Test
    public void tracerouteErrorIsUploadedWithTheRating() throws Exception {
        final int rated = sApi.received("callback/rate").size();
        // An empty address makes the trace fail. The upload then carries a non-empty tr_error and
        // no traceroute object, yet it still carries the rate.
        TracerouteThread thread = new TracerouteThread(getContext(), null, "", "\"Lab\"", "aa:bb:cc:dd:ee:ff");
        thread.start();
        thread.setCallId("call-2@127.0.0.1");
        thread.setStarIndex(2);

        JSONObject entry = upload(rated);
        assertFalse(entry.getString("tr_error").isEmpty());
        assertFalse(entry.has("traceroute"));
        assertEquals(2, entry.getInt("rate"));
    }

    /** Waits for the rating to be queued, runs the job that sends it and returns what arrived. */
    private JSONObject upload(int before) throws Exception {
        // Waits until job 7 is pending, checks the diagnostic queue is not empty, and runs the
        // job, which must not ask to be rescheduled. Exactly one new callback/rate request must
        // arrive; the first entry of its list is returned.
        JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await("the rating queued", () -> scheduler.getPendingJob(7) != null);
        assertFalse(new NetworkDiagnosticInfoQueue().isEmpty(getContext()));
        assertFalse(AppSteps.runJob(7).getIsRescheduleNeeded());
        List<ApiServer.Received> received = sApi.received("callback/rate");
        assertEquals(before + 1, received.size());
        return received.get(before).data.getJSONArray("list").getJSONObject(0);
    }
}
