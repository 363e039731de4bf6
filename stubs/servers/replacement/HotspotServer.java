// Stands in for the FreeWiFi hotspot (MikroTik-style captive portal with JSON templates, http://hotspot.example/) and the connectivity probe (generate_204).
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class HotspotServer {

	/** An authorised client, keyed by its address. */
	public static class Session {
		public final String user;
		public final boolean trial;
		public final long startMillis;
		/** Session limit in seconds, 0 for none. */
		public final int limitSecs;
		final long[] trafficAtStart;

		Session(String user, boolean trial, int limitSecs, long[] trafficAtStart) {
			this.user = user;
			this.trial = trial;
			this.limitSecs = limitSecs;
			this.trafficAtStart = trafficAtStart;
			this.startMillis = System.currentTimeMillis();
		}

		int uptime() {
			return (int) ((System.currentTimeMillis() - startMillis) / 1000);
		}
	}

	private static final int CHALLENGES_KEPT = 8;

	private final HttpServer mServer;
	private final ApiServer mApi;
	private final Random mRandom = new Random();
	private final Map<String, Session> mSessions = new HashMap<>();
	/** CHAP id and challenge pairs handed to each client, newest last. */
	private final Map<String, Deque<byte[][]>> mChallenges = new HashMap<>();
	private final Set<String> mTrialMacs = new HashSet<>();
	private boolean mTrialEnabled = true;
	private int mTrialLimitSecs = 1800;
	private int mSessionLimitSecs;

	private HotspotServer(int port, ApiServer api) throws IOException {
		mApi = api;
		mServer = Replacements.serve(port, this::handle);
	}

	/** The users and passwords are the FreeWiFi numbers the API server holds. */
	public static HotspotServer start(int port, ApiServer api) throws IOException {
		return new HotspotServer(port, api);
	}

	public void stop() {
		Replacements.stop(mServer);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for -Dmobilecabinet.hotspot.root. */
	public String getRoot() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** The value for -Dmobilecabinet.generate204. */
	public String getProbeUrl() {
		return getRoot() + "generate_204";
	}

	public synchronized void setTrial(boolean enabled, int limitSecs) {
		mTrialEnabled = enabled;
		mTrialLimitSecs = limitSecs;
	}

	/** Limit of a session logged in with a number, 0 for none. */
	public synchronized void setSessionLimit(int limitSecs) {
		mSessionLimitSecs = limitSecs;
	}

	/** Forgets every session, challenge and used trial, and restores the default limits (tests share one server). */
	public synchronized void reset() {
		mSessions.clear();
		mChallenges.clear();
		mTrialMacs.clear();
		mTrialEnabled = true;
		mTrialLimitSecs = 1800;
		mSessionLimitSecs = 0;
	}

	/** The session of this client address, or null when it is not authorised. */
	public synchronized Session session(String ip) {
		return active(ip);
	}

	private Session active(String ip) {
		final Session s = mSessions.get(ip);
		if (s != null && s.limitSecs > 0 && s.uptime() >= s.limitSecs) {
			mSessions.remove(ip);
			return null;
		}
		return s;
	}

	private void handle(HttpExchange ex) throws IOException {
		final byte[] body = Replacements.body(ex);
		final String ip = Replacements.clientIp(ex);
		final String path = ex.getRequestURI().getPath();
		final Map<String, String> query = Replacements.query(ex);
		int code = 200;
		JSONObject page;
		synchronized (this) {
			final Session s = active(ip);
			try {
				switch (path) {
					case "/generate_204":
						code = (s != null) ? 204 : 302;
						page = null;
						break;
					case "/login":
						page = login(ip, s, "POST".equals(ex.getRequestMethod())
								? Replacements.form(new String(body, StandardCharsets.UTF_8), true) : query);
						break;
					case "/status":
						page = (s == null) ? loginPage(ip, null) : status(ip, s);
						break;
					case "/logout":
						if (s == null) {
							page = loginPage(ip, null);
						} else {
							mSessions.remove(ip);
							page = new JSONObject().put("page", "logout");
						}
						break;
					default:
						// Any other address: the portal for a new client, nothing here for an authorised one.
						code = (s != null) ? 404 : 302;
						page = null;
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		if (code == 302) {
			Replacements.redirect(ex, getRoot() + "login");
		} else {
			Replacements.sendJson(ex, code, page);
		}
	}

	private JSONObject login(String ip, Session s, Map<String, String> f) throws JSONException {
		final String user = f.get("username");
		if (user == null || user.isEmpty()) {
			return (s != null) ? alogin() : loginPage(ip, null);
		}
		if (user.startsWith("T-") && f.get("password") == null) {
			final String mac = user.substring(2).toUpperCase();
			if (!mTrialEnabled) {
				return loginPage(ip, "Пробный доступ не предоставляется");
			}
			if (!mTrialMacs.add(mac)) {
				// The trial of this device is used up.
				return loginPage(ip, null);
			}
			mSessions.put(ip, new Session(user, true, mTrialLimitSecs, Replacements.traffic(ip)));
			return alogin();
		}
		final String password = mApi.freeWifiPassword(user);
		final Deque<byte[][]> issued = mChallenges.get(ip);
		if (password != null && issued != null) {
			for (byte[][] chap : issued) {
				final String expected = Replacements.md5(chap[0], password.getBytes(StandardCharsets.UTF_8), chap[1]);
				if (expected.equalsIgnoreCase(f.get("password"))) {
					mChallenges.remove(ip);
					mSessions.put(ip, new Session(user, false, mSessionLimitSecs, Replacements.traffic(ip)));
					return alogin();
				}
			}
		}
		return loginPage(ip, "Неверный номер или пароль");
	}

	/** The login page with a fresh CHAP id and challenge, written as octal digits. */
	private JSONObject loginPage(String ip, String error) throws JSONException {
		final byte[] id = new byte[1];
		final byte[] challenge = new byte[16];
		mRandom.nextBytes(id);
		mRandom.nextBytes(challenge);
		final Deque<byte[][]> issued = mChallenges.computeIfAbsent(ip, k -> new ArrayDeque<>());
		issued.addLast(new byte[][]{id, challenge});
		if (issued.size() > CHALLENGES_KEPT) {
			issued.removeFirst();
		}
		final JSONObject page = new JSONObject().put("page", "login")
				.put("chap-id", octal(id)).put("chap-challenge", octal(challenge))
				.put("link-login-only", getRoot() + "login")
				.put("link-logout", getRoot() + "logout")
				.put("link-status", getRoot() + "status")
				.put("trial", mTrialEnabled ? "yes" : "no");
		if (error != null) {
			page.put("error", error);
		}
		return page;
	}

	private static JSONObject alogin() throws JSONException {
		return new JSONObject().put("page", "alogin").put("logged-in", "yes");
	}

	private JSONObject status(String ip, Session s) throws JSONException {
		final long[] now = Replacements.traffic(ip);
		final int uptime = s.uptime();
		return new JSONObject().put("page", "status")
				.put("bytes-in", now[0] - s.trafficAtStart[0])
				.put("bytes-out", now[1] - s.trafficAtStart[1])
				.put("uptime-secs", uptime)
				.put("session-time-left-secs", s.limitSecs > 0 ? Math.max(0, s.limitSecs - uptime) : 0);
	}

	private static String octal(byte[] bytes) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%03o", b & 0xff));
		}
		return sb.toString();
	}
}
