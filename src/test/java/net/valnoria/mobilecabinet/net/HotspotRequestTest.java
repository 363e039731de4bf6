package net.valnoria.mobilecabinet.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.valnoria.mobilecabinet.AppTestCase;
import net.valnoria.mobilecabinet.Utils;

import org.junit.Before;
import org.junit.Test;

/** The CHAP hash and what HotspotRequest makes of the portal's pages. */
public class HotspotRequestTest extends AppTestCase {

    /** Records each callback as "name:args". */
    private static class Recorder implements HotspotRequest.Listener {
        final List<String> events = new ArrayList<>();
        HotspotRequest.Statistics stats;

        @Override
        public Context getContext() {
            return AppTestCase.getContext();
        }

        @Override
        public void onHotspotError(String responseText, boolean trial) {
            events.add("error:" + responseText + ":" + trial);
        }

        @Override
        public void onHotspotPortal() {
            events.add("portal");
        }

        @Override
        public void onHotspotHaveInternet(boolean byUser) {
            events.add("internet:" + byUser);
        }

        @Override
        public void onHotspotUnready() {
            events.add("unready");
        }

        @Override
        public void onHotspotRequestCancelled() {
            events.add("cancelled");
        }

        @Override
        public void onHotspotTrialEnd() {
            events.add("trialEnd");
        }

        @Override
        public void onHotspotLoggedOut() {
            events.add("loggedOut");
        }

        @Override
        public void onHotspotUnexpectedResponse() {
            events.add("unexpected");
        }

        @Override
        public void onHotspotStatus(HotspotRequest.Statistics s) {
            stats = s;
            events.add("status");
        }
    }

    private final Recorder mRecorder = new Recorder();

    @Before
    public void setUp() {
        sHotspot.reset();
    }

    @Test
    public void chapHashIsMd5OfIdPasswordChallenge() {
        assertArrayEquals(new byte[]{0x22, (byte) 0xff, 0x41}, Utils.parseOctalString("042377101"));
        byte[] challenge = Utils.parseOctalString("001002003004005006007010011012013014015016017020");
        assertEquals(16, challenge.length);
        // hexMD5('\042' + 'secret' + '\001'...'\020'), as the portal's own page computes it.
        assertEquals("92276da72d8c0c9d3427b3bab885503f",
                Utils.calculateHash(Utils.parseOctalString("042"), "secret".getBytes(), challenge));
        try {
            Utils.parseOctalString("04");
            throw new AssertionError("a chap value shorter than one byte is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loginPageOutcomes() {
        sApi.addFreeWifiNumber("79990002001", "pw2001");

        // Behind the portal with nothing stored: the probe lands on the login page.
        HotspotRequest test = new HotspotRequest(mRecorder);
        run("portal", () -> test.doTest(true));
        assertTrue(test.isCaptivePortal());
        assertTrue(test.hasTrialAccess());

        // A refused CHAP login brings the login page back with the portal's error.
        run("error:Неверный номер или пароль:true", () -> login("79990002001", "wrong"));
        assertFalse(HotspotRequest.getFlagLogged(getContext()));

        run("internet:true", () -> login("79990002001", "pw2001"));
        assertEquals("79990002001", sHotspot.session("127.0.0.1").user);
        assertTrue(HotspotRequest.getFlagLogged(getContext()));

        // Authorised: the probe gets 204, the internet is open without a login.
        run("internet:false", () -> new HotspotRequest(mRecorder).doTest(true));
    }

    @Test
    public void trialStatusAndLogoutPages() {
        HotspotRequest trial = new HotspotRequest(mRecorder);
        run("internet:true", trial::doTrial);
        assertTrue(trial.isTrial());
        assertTrue(sHotspot.session("127.0.0.1").trial);

        run("status", () -> new HotspotRequest(mRecorder).doStatus());
        assertTrue(mRecorder.stats.uptime < 5);
        assertTrue(mRecorder.stats.sessionTimeLeft > 1790 && mRecorder.stats.sessionTimeLeft <= 1800);
        assertTrue(mRecorder.stats.bytesOut > 0);

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString("freeWifiLogin", "x").putString("freeWifiPassword", "y").commit();
        run("loggedOut", () -> new HotspotRequest(mRecorder).doLogout());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(getContext()).contains("freeWifiLogin"));

        // Logged out, status gets the login page: the session (a trial here) is over.
        run("trialEnd", () -> new HotspotRequest(mRecorder).doStatus());
        // This device's trial is used up: the login page comes back without an error.
        run("trialEnd", () -> new HotspotRequest(mRecorder).doTrial());
        // No trials at all: the login page carries the portal's reason.
        sHotspot.setTrial(false, 0);
        run("error:Пробный доступ не предоставляется:true", () -> new HotspotRequest(mRecorder).doTrial());
    }

    private void login(String number, String password) {
        HotspotRequest request = new HotspotRequest(mRecorder);
        request.setCredentials(number, password);
        request.doLogin();
    }

    /** Starts a request and waits for its one callback. */
    private void run(String expected, Runnable request) {
        int before = mRecorder.events.size();
        request.run();
        await(expected, () -> mRecorder.events.size() > before);
        assertEquals(List.of(expected), mRecorder.events.subList(before, mRecorder.events.size()));
    }
}
