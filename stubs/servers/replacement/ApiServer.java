// Stands in for the provider API server (https://api.provider.example/app/1.0/): cabinet accounts, FreeWiFi numbers and checks, device uploads, version/control, callback numbers.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ApiServer {
	public static final String ROOT_PATH = "/app/1.0/";

	public static class Offer {
		public int hours;
		public int hoursOld;
		public double price;
		public long cooldownSecs;
		/** Unix seconds of the last activation, 0 if never. */
		public long lastUsed;

		Offer(int hours, int hoursOld, double price, long cooldownSecs) {
			this.hours = hours;
			this.hoursOld = hoursOld;
			this.price = price;
			this.cooldownSecs = cooldownSecs;
		}
	}

	public static class Account {
		public final String login;
		public String passwordHash;
		public String number;
		public double current;
		public String currency;
		public String rate;
		/** Paid till, Unix seconds. */
		public long expireAt;
		/** Set by staff: "none", "user" or "admin"; "minus" follows from the balance. */
		public String blocked = "none";
		/** "Real promised payments" mode of the deferral screen. */
		public boolean offer;
		/** The deferral offers' "active" flags go out as 1 and 0 instead of true and false. */
		public boolean activeAsNumber;
		/** Unix seconds when the running deferral ends, 0 if none. */
		public long deferralUntil;
		public final List<Offer> offers = new ArrayList<>();
		public boolean notifyEnabled;
		public int notifyMoney = 30;
		public long notifyTime;

		Account(String login, String password) {
			this.login = login;
			this.passwordHash = Replacements.md5(password);
		}

		public Account addOffer(int hours, int hoursOld, double price, int cooldownDays) {
			offers.add(new Offer(hours, hoursOld, price, cooldownDays * 86400L));
			return this;
		}
	}

	public static class FreeWifiNumber {
		public final String number;
		public String password;
		/** Login of the cabinet account the number belongs to, or null. */
		public String owner;

		FreeWifiNumber(String number, String password, String owner) {
			this.number = number;
			this.password = password;
			this.owner = owner;
		}
	}

	public static class Letter {
		public final String id;
		/** Device it is for, or null for every device. */
		public final String deviceId;
		/** Cabinet login it is for (a private letter), or null. */
		public final String login;
		public final String title;
		public final String description;
		public final long time;

		Letter(String id, String deviceId, String login, String title, String description, long time) {
			this.id = id;
			this.deviceId = deviceId;
			this.login = login;
			this.title = title;
			this.description = description;
			this.time = time;
		}
	}

	public static class SipLine {
		public final String login;
		public final String password;
		/** device_id of the device holding the line, or null when free. */
		public String holder;

		SipLine(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	/** One request as it arrived: raw form fields (or multipart text parts) and the gunzipped "data" part. */
	public static class Received {
		public final String path;
		public final String method;
		public final String token;
		public final Map<String, String> fields;
		public final JSONObject data;
		public final long time;

		Received(String path, String method, String token, Map<String, String> fields, JSONObject data) {
			this.path = path;
			this.method = method;
			this.token = token;
			this.fields = fields;
			this.data = data;
			this.time = System.currentTimeMillis();
		}
	}

	private static final class Reply {
		final int code;
		final JSONObject json;

		Reply(int code, JSONObject json) {
			this.code = code;
			this.json = json;
		}
	}

	private static final String[] UPLOAD_PATHS = {"feedback", "device/nettest", "device/apscan", "callback/rate", "free-wifi/wish"};

	private final HttpServer mServer;
	private final Random mRandom = new Random();
	private final Map<String, Account> mAccounts = new LinkedHashMap<>();
	/** token → login */
	private final Map<String, String> mTokens = new HashMap<>();
	private final Map<String, FreeWifiNumber> mNumbers = new LinkedHashMap<>();
	/** Calls the exchange saw: "number>call_to" → count. */
	private final Map<String, Integer> mCalls = new HashMap<>();
	private final List<Letter> mLetters = new ArrayList<>();
	/** "device_id>letter id" of each letter handed out: a device gets a letter once. */
	private final Set<String> mLettersHanded = new HashSet<>();
	private final List<String> mStreets = new ArrayList<>();
	private final List<SipLine> mSipLines = new ArrayList<>();
	private final Map<String, String> mFcmTokens = new HashMap<>();
	private final List<Received> mReceived = new ArrayList<>();
	private int mLetterSeq;

	private int mLatestCode = 61;
	private int mMinimumCode;
	private String mVersionName = "1.10";
	private String mComment = "";
	private JSONObject mNetTest;
	private JSONObject mSip;
	private String mCallNumber = "0000000";
	private String mOperator = "100";
	private boolean mRateCall;
	private String mTracerouteHost;

	private ApiServer(int port) throws IOException {
		mServer = Replacements.serve(port, this::handle);
	}

	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	public void stop() {
		Replacements.stop(mServer);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The value for -Dmobilecabinet.api.root. */
	public String getRoot() {
		return "http://127.0.0.1:" + getPort() + ROOT_PATH;
	}

	// ---- seeding and inspection (tests, main) ----

	public synchronized Account addAccount(String login, String password, String number, double current,
			String currency, String rate, long expireAt) {
		final Account a = new Account(login, password);
		a.number = number;
		a.current = current;
		a.currency = currency;
		a.rate = rate;
		a.expireAt = expireAt;
		mAccounts.put(login, a);
		return a;
	}

	public synchronized Account account(String login) {
		return mAccounts.get(login);
	}

	public synchronized FreeWifiNumber addFreeWifiNumber(String number, String password) {
		return addFreeWifiNumber(number, password, null);
	}

	public synchronized FreeWifiNumber addFreeWifiNumber(String number, String password, String ownerLogin) {
		final FreeWifiNumber n = new FreeWifiNumber(normalize(number), password, ownerLogin);
		mNumbers.put(n.number, n);
		return n;
	}

	/** Plain password of a FreeWiFi number, or null if there is no such number (the hotspot checks CHAP with it). */
	public synchronized String freeWifiPassword(String number) {
		final FreeWifiNumber n = mNumbers.get(number);
		return (n == null) ? null : n.password;
	}

	/** The number the Call screen dials to confirm a FreeWiFi number. */
	public synchronized void setCallNumber(String callNumber) {
		mCallNumber = callNumber;
	}

	/** The telephone exchange saw a call from number to callTo (what free-wifi/check_call looks for). */
	public synchronized void recordCall(String number, String callTo) {
		mCalls.merge(normalize(number) + ">" + normalize(callTo), 1, Integer::sum);
	}

	public synchronized Letter addLetter(String deviceId, String login, String title, String description) {
		final Letter l = new Letter(String.valueOf(++mLetterSeq), deviceId, login, title, description,
				System.currentTimeMillis() / 1000);
		mLetters.add(l);
		return l;
	}

	public synchronized void addStreets(String... streets) {
		Collections.addAll(mStreets, streets);
	}

	/** Latest and minimum supported versionCode: below the minimum the upgrade is forced, below the latest recommended. */
	public synchronized void setVersion(int latestCode, int minimumCode, String versionName, String comment) {
		mLatestCode = latestCode;
		mMinimumCode = minimumCode;
		mVersionName = versionName;
		mComment = comment;
	}

	/** The "nettest" block of the version reply (e.g. SpeedTestServer.nettestBlock), null for none. */
	public synchronized void setNetTest(JSONObject nettest) {
		mNetTest = nettest;
	}

	/** The "sip" block of the version reply: where the SIP server is. */
	public synchronized void setSip(String host, int port, String transport) {
		try {
			mSip = new JSONObject().put("available", "yes").put("host", host).put("port", port).put("transport", transport);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized SipLine addSipLine(String login, String password) {
		final SipLine line = new SipLine(login, password);
		mSipLines.add(line);
		return line;
	}

	/** The SIP lines with their logins, passwords and holders (the SIP server checks the same logins). */
	public synchronized List<SipLine> sipLines() {
		return new ArrayList<>(mSipLines);
	}

	/** The number the SIP client calls (the operator). */
	public synchronized void setOperator(String number) {
		mOperator = number;
	}

	/** Whether calls are rated, and the host the app pings and traces for the rating. */
	public synchronized void setRateCall(boolean rateCall, String tracerouteHost) {
		mRateCall = rateCall;
		mTracerouteHost = tracerouteHost;
	}

	public synchronized String fcmToken(String deviceId) {
		return mFcmTokens.get(deviceId);
	}

	/** Every request that arrived on this path, oldest first. */
	public synchronized List<Received> received(String path) {
		final List<Received> list = new ArrayList<>();
		for (Received r : mReceived) {
			if (r.path.equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		final String fullPath = ex.getRequestURI().getPath();
		final byte[] body = Replacements.body(ex);
		if (!fullPath.startsWith(ROOT_PATH)) {
			Replacements.sendJson(ex, 404, null);
			return;
		}
		final String path = fullPath.substring(ROOT_PATH.length());
		final String auth = ex.getRequestHeaders().getFirst("Authorization");
		final String token = (auth != null && auth.startsWith("Bearer ")) ? auth.substring(7).trim() : null;

		Map<String, String> fields = new LinkedHashMap<>();
		JSONObject data = null;
		final String boundary = Replacements.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
		if (boundary != null) {
			for (Replacements.Part part : Replacements.multipart(body, boundary)) {
				final boolean gz = "application/gzip".equals(part.type) || (part.filename != null && part.filename.endsWith(".gz"));
				try {
					if (gz) {
						data = new JSONObject(Replacements.gunzip(part.content));
					} else {
						fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
					}
				} catch (IOException | JSONException e) {
					data = null;
				}
			}
		} else {
			// The connection request and its street lookup URL-encode their values; the other forms are
			// read as sent.
			fields = Replacements.form(new String(body, StandardCharsets.UTF_8), path.startsWith("request"));
		}

		Reply reply;
		synchronized (this) {
			mReceived.add(new Received(path, ex.getRequestMethod(), token, fields, data));
			try {
				reply = answer(path, token, fields, data);
			} catch (JSONException e) {
				reply = new Reply(500, null);
			}
		}
		Replacements.sendJson(ex, reply.code, reply.json);
	}

	private Reply answer(String path, String token, Map<String, String> f, JSONObject data) throws JSONException {
		final long now = System.currentTimeMillis() / 1000;
		if (path.startsWith("user/") && !path.equals("user/login")) {
			final Account a = (token == null) ? null : mAccounts.get(mTokens.get(token));
			if (a == null) {
				return new Reply(401, null);
			}
			return user(path, token, a, f, now);
		}
		for (String upload : UPLOAD_PATHS) {
			if (upload.equals(path)) {
				return (data == null) ? error("Нет данных") : ok(null);
			}
		}
		switch (path) {
			case "user/login": {
				final Account a = mAccounts.get(f.get("username"));
				if (a == null || !a.passwordHash.equalsIgnoreCase(String.valueOf(f.get("password")))) {
					return error("Неверный логин или пароль");
				}
				final String t = UUID.randomUUID().toString().replace("-", "");
				mTokens.put(t, a.login);
				return ok(details(a, now).put("token", t));
			}
			case "version": {
				int code;
				try {
					code = Integer.parseInt(String.valueOf(f.get("versionCode")));
				} catch (NumberFormatException e) {
					code = 0;
				}
				final JSONObject d = new JSONObject()
						.put("upgrade", code < mMinimumCode ? 2 : code < mLatestCode ? 1 : 0)
						.put("versionName", mVersionName)
						.put("comment", mComment);
				if (mNetTest != null) {
					d.put("nettest", mNetTest);
				}
				if (mSip != null) {
					d.put("sip", mSip);
				}
				return ok(d);
			}
			case "device/messages": {
				final String login = (token == null) ? null : mTokens.get(token);
				final String deviceId = f.get("device_id");
				final JSONArray list = new JSONArray();
				for (Letter l : mLetters) {
					if ((l.deviceId == null || l.deviceId.equals(deviceId)) && (l.login == null || l.login.equals(login))
							&& mLettersHanded.add(deviceId + ">" + l.id)) {
						list.put(new JSONObject().put("id", l.id).put("title", l.title).put("description", l.description)
								.put("time", l.time).put("unread", true).put("private", l.login != null));
					}
				}
				return ok(new JSONObject().put("messages", list));
			}
			case "device/token":
				if (f.get("device_id") == null || f.get("fcm_token") == null) {
					return error("Нет данных");
				}
				mFcmTokens.put(f.get("device_id"), f.get("fcm_token"));
				return ok(null);
			case "device/stats":
				if (f.get("device_id") == null) {
					return error("Нет данных");
				}
				if (f.get("fcm_token") != null) {
					mFcmTokens.put(f.get("device_id"), f.get("fcm_token"));
				}
				return ok(null);
			case "request": {
				for (String k : new String[]{"name", "m_phone", "street", "house", "flat"}) {
					if (f.get(k) == null || f.get(k).trim().isEmpty()) {
						return error("Заполните все поля заявки");
					}
				}
				return ok(null);
			}
			case "request/street": {
				final String typed = String.valueOf(f.get("street")).trim().toLowerCase(Locale.ROOT);
				final JSONArray list = new JSONArray();
				for (String s : mStreets) {
					if (!typed.isEmpty() && s.toLowerCase(Locale.ROOT).contains(typed) && list.length() < 10) {
						list.put(s);
					}
				}
				return new Reply(200, new JSONObject().put("status", "success").put("data", list));
			}
			case "free-wifi/ping":
				return ok(null);
			case "free-wifi/check_number": {
				final String number = normalize(Replacements.decode(String.valueOf(f.get("number"))));
				if (number.isEmpty()) {
					return error("Введите номер телефона");
				}
				return ok(new JSONObject().put("number", number).put("has_password", mNumbers.containsKey(number))
						.put("call_to", mCallNumber));
			}
			case "free-wifi/check_password": {
				final FreeWifiNumber n = mNumbers.get(normalize(Replacements.decode(String.valueOf(f.get("number")))));
				if (n == null || !Replacements.md5(n.password).equalsIgnoreCase(String.valueOf(f.get("password")))) {
					return error("Неверный номер или пароль");
				}
				return ok(new JSONObject().put("number", n.number));
			}
			case "free-wifi/check_call": {
				final String number = normalize(Replacements.decode(String.valueOf(f.get("number"))));
				final String key = number + ">" + normalize(Replacements.decode(String.valueOf(f.get("call_to"))));
				final Integer calls = mCalls.get(key);
				if (number.isEmpty() || calls == null) {
					return error("Звонок с этого номера не поступал. Позвоните ещё раз");
				}
				if (calls > 1) {
					mCalls.put(key, calls - 1);
				} else {
					mCalls.remove(key);
				}
				FreeWifiNumber n = mNumbers.get(number);
				if (n == null) {
					n = new FreeWifiNumber(number, newPassword(), null);
					mNumbers.put(number, n);
				}
				return ok(new JSONObject().put("number", n.number).put("password", n.password));
			}
			case "callback/number/get": {
				final String device = f.get("device_id");
				SipLine line = null;
				for (SipLine l : mSipLines) {
					if (device != null && device.equals(l.holder)) {
						line = l;
					}
				}
				for (SipLine l : mSipLines) {
					if (line == null && l.holder == null) {
						line = l;
					}
				}
				if (device == null || line == null) {
					return error("Все линии заняты, попробуйте позже");
				}
				line.holder = device;
				final JSONObject d = new JSONObject().put("login", line.login).put("password", line.password)
						.put("operator", mOperator).put("rate_call", mRateCall);
				if (mTracerouteHost != null) {
					d.put("traceroute", mTracerouteHost);
				}
				return ok(d);
			}
			case "callback/number/free":
				for (SipLine l : mSipLines) {
					if (l.holder != null && l.holder.equals(f.get("device_id"))) {
						l.holder = null;
					}
				}
				return ok(null);
			default:
				return new Reply(404, null);
		}
	}

	private Reply user(String path, String token, Account a, Map<String, String> f, long now) throws JSONException {
		switch (path) {
			case "user/details":
				return ok(details(a, now));
			case "user/logout":
				mTokens.remove(token);
				return ok(null);
			case "user/deferral": {
				if (f.isEmpty()) {
					if (a.offers.isEmpty()) {
						return error("Услуга недоступна");
					}
					final JSONArray defers = new JSONArray();
					for (Offer o : a.offers) {
						final boolean active = usable(a, o, now);
						defers.put(new JSONObject().put("active", a.activeAsNumber ? (active ? 1 : 0) : active).put("price", o.price)
								.put("hours", o.hours).put("hours_old", o.hoursOld)
								.put("next_use", Math.max(0, o.lastUsed == 0 ? 0 : o.lastUsed + o.cooldownSecs - now)));
					}
					return ok(new JSONObject().put("offer", a.offer).put("defers", defers));
				}
				if (!a.passwordHash.equalsIgnoreCase(String.valueOf(f.get("password")))) {
					return error("Неверный пароль");
				}
				for (Offer o : a.offers) {
					if (String.valueOf(o.hours).equals(f.get("hours")) && usable(a, o, now)) {
						o.lastUsed = now;
						a.current -= o.price;
						a.deferralUntil = now + o.hours * 3600L;
						return ok(new JSONObject().put("deferral", a.deferralUntil - now));
					}
				}
				return error("Услуга недоступна");
			}
			case "user/free-wifi/numbers":
				return ok(numbers(a));
			case "user/free-wifi/number/add": {
				// The account password confirms that a FreeWiFi number is registered for this account.
				if (!a.passwordHash.equalsIgnoreCase(String.valueOf(f.get("password")))) {
					return error("Неверный пароль");
				}
				String number = a.number;
				for (int i = 2; mNumbers.containsKey(number); i++) {
					number = a.number + i;
				}
				mNumbers.put(number, new FreeWifiNumber(number, newPassword(), a.login));
				return ok(numbers(a));
			}
			case "user/notification":
				if (!f.isEmpty()) {
					long time;
					try {
						time = Long.parseLong(String.valueOf(f.get("time")));
					} catch (NumberFormatException e) {
						time = 0;
					}
					// The newer setting wins.
					if (time >= a.notifyTime) {
						a.notifyTime = time;
						a.notifyEnabled = "1".equals(f.get("enabled"));
						try {
							a.notifyMoney = Integer.parseInt(String.valueOf(f.get("money")));
						} catch (NumberFormatException ignored) {
						}
					}
				}
				return ok(new JSONObject().put("enabled", a.notifyEnabled).put("money", a.notifyMoney));
			default:
				return new Reply(404, null);
		}
	}

	private JSONObject details(Account a, long now) throws JSONException {
		final boolean deferring = a.deferralUntil > now;
		boolean canDefer = false;
		for (Offer o : a.offers) {
			canDefer |= usable(a, o, now);
		}
		final String blocked = !"none".equals(a.blocked) ? a.blocked : (a.current < 0 && !deferring) ? "minus" : "none";
		return new JSONObject().put("number", a.number).put("current", a.current).put("currency", a.currency)
				.put("rate", a.rate).put("expire_at", a.expireAt).put("blocked", blocked)
				.put("deferral", deferring ? (Object) (a.deferralUntil - now) : (Object) canDefer);
	}

	private static boolean usable(Account a, Offer o, long now) {
		return a.deferralUntil <= now && (o.lastUsed == 0 || now >= o.lastUsed + o.cooldownSecs);
	}

	private JSONObject numbers(Account a) throws JSONException {
		final JSONArray list = new JSONArray();
		for (FreeWifiNumber n : mNumbers.values()) {
			if (a.login.equals(n.owner)) {
				list.put(new JSONObject().put("number", n.number).put("password", n.password));
			}
		}
		return new JSONObject().put("numbers", list);
	}

	private String newPassword() {
		return String.format("%06d", mRandom.nextInt(1000000));
	}

	/** Phone numbers are kept without spaces, dashes and brackets. */
	private static String normalize(String number) {
		return number.replaceAll("[\\s()\\-]", "");
	}

	private static Reply ok(JSONObject data) throws JSONException {
		final JSONObject json = new JSONObject().put("status", "success");
		if (data != null) {
			json.put("data", data);
		}
		return new Reply(200, json);
	}

	private static Reply error(String... messages) throws JSONException {
		final JSONArray list = new JSONArray();
		for (String m : messages) {
			list.put(m);
		}
		return new Reply(200, new JSONObject().put("status", "error").put("messages", list));
	}
}
