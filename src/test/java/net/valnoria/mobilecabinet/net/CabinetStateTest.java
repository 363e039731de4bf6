/*
 * Builds CabinetState from JSON shaped like the login and details replies and checks what it reads
 * from each field. "blocked" is a word mapped to a constant. "deferral" is either a boolean that
 * says whether a deferral can be used, or a number of seconds left in a running one. A reply
 * without a token keeps the token passed in, and unknown or missing values make the constructor
 * throw JSONException.
 */
package net.valnoria.mobilecabinet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import net.valnoria.mobilecabinet.AppTestCase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** CabinetState as built from the login and details replies. */
public class CabinetStateTest extends AppTestCase {

    /**
     * Every field the constructor reads, with token "T1"; tests remove or change fields on the
     * returned object.
     */
    private static JSONObject reply(String blocked, Object deferral) throws JSONException {
        return new JSONObject().put("token", "T1").put("number", "100234").put("current", -12.5)
                .put("currency", "руб.").put("rate", "Домашний 100").put("expire_at", 1717200000L)
                .put("blocked", blocked).put("deferral", deferral);
    }

    @Test
    public void loginReplyGivesAccountBlockingAndDeferral() throws Exception {
        // With no previous token passed, the token comes from the reply.
        CabinetState s = new CabinetState("ivan", null, reply("user", true));
        assertEquals("ivan", s.getLogin());
        assertEquals("T1", s.getToken());
        assertEquals("100234", s.getAccount());
        assertEquals(-12.5f, s.getBalance(), 0f);
        assertEquals(1717200000L, s.getPaidTill());
        assertEquals(CabinetState.BLOCKED_USER, s.getBlocked());
        assertTrue(s.canUseDeferral());
        assertEquals(0, s.getDeferTimeLeft());
        assertTrue(s.isFresh());
        assertTrue(s.getLoginState());

        // A number is a running deferral: its seconds left (never below 0), and no new one meanwhile.
        s = new CabinetState("ivan", null, reply("none", 5400));
        assertEquals(5400, s.getDeferTimeLeft());
        assertFalse(s.canUseDeferral());
        // A negative count of seconds is reported as 0, not as time left.
        assertEquals(0, new CabinetState("ivan", null, reply("minus", -30)).getDeferTimeLeft());
        assertFalse(new CabinetState("ivan", null, reply("admin", false)).canUseDeferral());
    }

    @Test
    public void detailsReplyKeepsTheTokenAndBadFieldsRejectIt() throws Exception {
        JSONObject details = reply("none", false);
        details.remove("token");
        // A details reply has no token, so the one passed in, "OLD", is kept.
        assertEquals("OLD", new CabinetState("ivan", "OLD", details).getToken());
        details.put("number", "");
        // An empty account number gives a state that is not logged in, rather than an exception.
        assertFalse(new CabinetState("ivan", "OLD", details).getLoginState());

        // "banned" is not a known blocked value, "soon" is neither boolean nor number, and a
        // missing rate throws too.
        assertThrows(JSONException.class, () -> new CabinetState("ivan", null, reply("banned", false)));
        assertThrows(JSONException.class, () -> new CabinetState("ivan", null, reply("none", "soon")));
        JSONObject noRate = reply("none", true);
        noRate.remove("rate");
        assertThrows(JSONException.class, () -> new CabinetState("ivan", null, noRate));
    }
}
