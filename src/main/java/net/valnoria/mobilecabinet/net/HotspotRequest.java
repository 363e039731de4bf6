/*
 * Drives one exchange with a Wi-Fi hotspot gateway on a background thread. A doTest, doLogin,
 * doTrial, doStatus or doLogout call records the request kind and starts the AsyncTask, and since
 * an AsyncTask executes only once, each instance serves one such call. doInBackground picks the
 * URL and posts to it. When the gateway answers with its login page, it keeps the CHAP id and
 * challenge and the gateway's own login, logout and status links, and it may turn a test into a
 * login within the same run. onPostExecute reads the JSON "page" field of the final answer and
 * reports to the Listener, which also supplies the Context for the stored credentials and
 * logged-in flag.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class HotspotRequest extends AsyncTask<Void, Void, POSTRequest> {

    /**
     * Both defaults can be replaced through system properties. A test request treats a 204 from
     * the first URL as direct internet access.
     */
    private static final String URL_GENERATE_204 = System.getProperty("mobilecabinet.generate204",
            "http://connectivitycheck.gstatic.com/generate_204");
    private static final String URL_DEFAULT_HOTSPOT = System.getProperty("mobilecabinet.hotspot.root",
            "http://hotspot.example/");

    private static final String KEY_FREEWIFI_LOGIN = "freeWifiLogin";
    private static final String KEY_FREEWIFI_PASSWORD = "freeWifiPassword";
    private static final String KEY_FREEWIFI_FLAG_LOGGED = "freeWifiLoggedFlag";

    /**
     * Called on the main thread from onPostExecute or onCancelled. onHotspotHaveInternet gets true
     * only when a non-test request found the user logged in. onHotspotError gets true as its
     * second argument only when the login page came back after a login request or with an error
     * key.
     */
    public interface Listener {
        Context getContext();

        void onHotspotError(final String responseText, boolean trial);

        void onHotspotPortal();

        void onHotspotHaveInternet(boolean byUser);

        void onHotspotUnready();

        void onHotspotRequestCancelled();

        void onHotspotTrialEnd();

        void onHotspotLoggedOut();

        void onHotspotUnexpectedResponse();

        void onHotspotStatus(final Statistics stats);
    }

    /**
     * Filled from a "status" page: byte counters, plus uptime and time left in seconds, as the
     * JSON keys name them.
     */
    public static class Statistics {
        long bytesIn;
        long bytesOut;
        int uptime;
        int sessionTimeLeft;
    }

    /**
     * Weak, so a pending task does not keep the listener alive. Every use checks for null and then
     * skips the callback or the preference access.
     */
    private final WeakReference<Listener> mListenerRef;
    private String mErrorMessage;

    private boolean mCaptivePortal;

    private String mLogin;
    private String mPassword;

    /**
     * Taken from the gateway's login page and fed into the password hash. reset clears them, and
     * doLogin starts with a test while either is null.
     */
    private byte[] mChapId;
    private byte[] mChapChallenge;

    private boolean mAutoLogin;
    /**
     * Set from the optional "trial" field of the login page.
     */
    private boolean mHasTrialAccess;

    /**
     * The current request kind. doInBackground can switch it from REQ_TEST to REQ_LOGIN, and
     * onPostExecute and isTrial then read the switched value.
     */
    private int mRequestId;
    private static final int REQ_TEST = 0;
    private static final int REQ_LOGIN = 1;
    private static final int REQ_TRIAL = 2;
    private static final int REQ_STATUS = 3;
    private static final int REQ_LOGOUT = 4;

    // web services
    private String mLinkLoginOnly;
    private String mLinkLogout;
    private String mLinkStatus;

    /**
     * reset runs first so the links start at the default hotspot root. The credentials stay null
     * if the listener or its Context is already gone.
     */
    public HotspotRequest(final Listener listener) {
        mListenerRef = new WeakReference<>(listener);

        reset();
        restoreCredentials();
    }

    public boolean isCaptivePortal() {
        return mCaptivePortal;
    }

    public String getLogin() {
        return mLogin;
    }

    public boolean isTrial() {
        return REQ_TRIAL == mRequestId;
    }

    public boolean hasTrialAccess() {
        return mHasTrialAccess;
    }

    /**
     * Runs in the constructor, before every test and after a logout, so links and CHAP data
     * learned from an earlier login page do not carry over.
     */
    private void reset() {
        mChapId = null;
        mChapChallenge = null;

        mLinkLoginOnly = URL_DEFAULT_HOTSPOT + "login";
        mLinkLogout = URL_DEFAULT_HOTSPOT + "logout";
        mLinkStatus = URL_DEFAULT_HOTSPOT + "status";
    }

    public static boolean getFlagLogged(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(KEY_FREEWIFI_FLAG_LOGGED, false);
    }

    /**
     * Only ever sets true. removeCredentials clears the flag together with the credentials.
     */
    private void storeFlagLogged() {
        Listener listener = mListenerRef.get();
        if (listener == null) {
            return;
        }
        Context context = listener.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(KEY_FREEWIFI_FLAG_LOGGED, true);
        editor.apply();
    }

    private void restoreCredentials() {
        Listener listener = mListenerRef.get();
        if (listener == null) {
            return;
        }
        Context context = listener.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        mLogin = settings.getString(KEY_FREEWIFI_LOGIN, "");
        mPassword = settings.getString(KEY_FREEWIFI_PASSWORD, "");
    }

    private void storeCredentials() {
        Listener listener = mListenerRef.get();
        if (listener == null) {
            return;
        }
        Context context = listener.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_FREEWIFI_LOGIN, mLogin);
        editor.putString(KEY_FREEWIFI_PASSWORD, mPassword);
        editor.apply();
    }

    /**
     * Also removes the logged-in flag, so getFlagLogged returns false afterwards.
     */
    private void removeCredentials() {
        Listener listener = mListenerRef.get();
        if (listener == null) {
            return;
        }
        Context context = listener.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(KEY_FREEWIFI_LOGIN);
        editor.remove(KEY_FREEWIFI_PASSWORD);
        editor.remove(KEY_FREEWIFI_FLAG_LOGGED);
        editor.apply();

        mLogin = "";
        mPassword = "";
    }

    /**
     * Both values must be non-empty. Otherwise the call is ignored and the previous credentials
     * stay.
     */
    public void setCredentials(String login, String password) {
        if (!(login == null || login.isEmpty()
                || password == null || password.isEmpty())) {
            mLogin = login;
            mPassword = password;

            storeCredentials();
        }
    }

    public void doTest(boolean autoLogin) {
        mRequestId = REQ_TEST;
        mAutoLogin = autoLogin;
        execute();
    }

    /**
     * Without credentials nothing runs. Without CHAP data it starts as a test with auto-login, and
     * the background loop switches to the real login once the login page supplies the id and
     * challenge.
     */
    public void doLogin() {
        if (mLogin == null || mLogin.isEmpty()) {
            return;
        }
        if (mPassword == null || mPassword.isEmpty()) {
            return;
        }
        mRequestId = (mChapId == null || mChapChallenge == null) ? REQ_TEST : REQ_LOGIN;
        mAutoLogin = true;
        execute();
    }

    public void doTrial() {
        mRequestId = REQ_TRIAL;
        execute();
    }

    public void doStatus() {
        mRequestId = REQ_STATUS;
        execute();
    }

    public void doLogout() {
        mRequestId = REQ_LOGOUT;
        execute();
    }

    /**
     * The test case also calls reset, so a test begins from the default links with no CHAP data.
     */
    private String getLinkForRequest() {
        String link;
        switch (mRequestId) {
            case REQ_TEST:
                link = URL_GENERATE_204; // восстановление
                reset();
                break;

            case REQ_LOGIN:
                link = mLinkLoginOnly;
                break;

            case REQ_TRIAL:
                try {
                    // The trial username is "T-" followed by the upper-cased MAC address,
                    // URL-encoded. If encoding fails, the plain login link is used.
                    final String username = "T-" + URLEncoder.encode(MACKeeper.getMacAddress().toUpperCase(), "utf-8");
                    link = mLinkLoginOnly + "?dst=http%3A%2F%2Fportal.example&username=" + username;
                } catch (UnsupportedEncodingException e) {
                    link = mLinkLoginOnly;
                }
                break;

            case REQ_STATUS:
                link = mLinkStatus;
                break;

            case REQ_LOGOUT:
                link = mLinkLogout;
                break;

            default:
                link = null;
        }
        return link;
    }

    @Override
    protected POSTRequest doInBackground(Void... params) {
        POSTRequest response;
        try {
            String link = getLinkForRequest();

            // At most 10 requests. A test that keeps getting neither 200 nor 204 sleeps 1 second
            // after each one, so it stops after 10 requests and 10 seconds and returns the last
            // response.
            int attemptsLeft = 10;
            do {
                // получаем страничку
                response = new POSTRequest(link);

                // готовим данные для пользовательского входа
                final boolean loginRequest = (REQ_LOGIN == mRequestId);
                if (loginRequest) {
                    // The password field carries the result of Utils.calculateHash over the CHAP
                    // id, the password bytes and the challenge, not the password text. The login
                    // is URL-encoded.
                    response.addField("popup=true&dst=http://portal.example&username=")
                            .addField(URLEncoder.encode(mLogin, "utf-8"))
                            .addField("&password=")
                            .addField(Utils.calculateHash(mChapId, mPassword.getBytes(), mChapChallenge));
                }

                // идём на сервер
                response.finish();

                final int responseCode = response.getResponseCode();
                // A 200 body is parsed as JSON. A missing "page" key throws JSONException and ends
                // the task with an error.
                if (HttpURLConnection.HTTP_OK == responseCode) { // A HTML page response, re-parse it
                    final JSONObject json = new JSONObject(response.getResponseText());
                    final String page = json.getString("page");

                    // Any page other than the login page is a final answer for onPostExecute.
                    if (!page.equals("login")) {
                        break; // have an aswer
                    }
                    // Reaching the login page means a captive portal. Its CHAP data and links
                    // replace the defaults for the rest of this run.
                    mCaptivePortal = true;

                    mChapId = Utils.parseOctalString(json.getString("chap-id"));
                    mChapChallenge = Utils.parseOctalString(json.getString("chap-challenge"));

                    mLinkLoginOnly = json.getString("link-login-only");
                    mLinkLogout = json.getString("link-logout");
                    mLinkStatus = json.getString("link-status");

                    mHasTrialAccess = Utils.toBoolean(json.optString("trial"));
                    // если есть пароль и логин, то тут же авторизуемся, если это исходный запрос
                    if (REQ_TEST == mRequestId && mAutoLogin) {
                        if (!(mLogin == null || mLogin.isEmpty()
                                || mPassword == null || mPassword.isEmpty())) {
                            if (!(mChapId == null || mChapChallenge == null)) {
                                mRequestId = REQ_LOGIN;
                                link = getLinkForRequest();
                                // continue still runs the loop condition, so the chained login
                                // uses one of the 10 attempts.
                                continue;
                            }
                        }
                    }
                    break; // have an answer
                }

                // ждём пробуждения сервера
                final boolean waitGeneratedAnswer = (REQ_TEST == mRequestId);
                // Only a test retries. Any other request, or a test that got 204, returns its
                // response as it is.
                if (!waitGeneratedAnswer || HttpURLConnection.HTTP_NO_CONTENT == responseCode) { // have an aswer
                    break;
                }
                // An interrupt, such as the one from cancel(true), stops the retries and returns
                // the last response.
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException ignored) {
                    break; // cancelled
                }
                // continue with same link
            } while (--attemptsLeft > 0);

        } catch (IOException | JSONException e) {
            // Any I/O or JSON failure, URL encoding included, returns null and keeps the message
            // for onPostExecute.
            Log.e(Logging.TAG, "Exception", e);
            mErrorMessage = e.getMessage();
            return null;
        }
        // native errors
        return response;
    }

    @Override
    protected void onPostExecute(final POSTRequest response) {
        final Listener listener = mListenerRef.get();

        // null means doInBackground failed, so the stored exception message goes to the listener.
        if (response == null) {
            if (listener != null) {
                listener.onHotspotError(mErrorMessage, false);
            }
            return;
        }

        final int responseCode = response.getResponseCode();
        // A 204 is good news only for a test. Every other non-200 code becomes an error carrying
        // the response text, including a test whose retries never got 204.
        if (HttpURLConnection.HTTP_OK != responseCode) {
            // web errors
            if (REQ_TEST == mRequestId && HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
                if (listener != null) {
                    listener.onHotspotHaveInternet(false);
                }
            } else {
                if (listener != null) {
                    listener.onHotspotError(response.getResponseText(), false);
                }
            }
            return;
        }

        try {
            // The body is parsed again here. A JSONException in any branch, such as a missing key,
            // is reported as onHotspotUnready.
            final JSONObject json = new JSONObject(response.getResponseText());

            switch (json.getString("page")) {
                case "alogin": // have internet
                    final boolean loggedIn = json.getString("logged-in").equals("yes");
                    // A test counts as not user-initiated and leaves the stored logged-in flag
                    // alone. Any other request sets the flag and reports true.
                    if (loggedIn) {
                        if (REQ_TEST == mRequestId) { // я не авторизовавшись регулярно палю, что интернет есть
                            if (listener != null) {
                                listener.onHotspotHaveInternet(false);
                            }
                        } else { // я сам нажал кнопку "подключиться" или "попробовать"
                            storeFlagLogged();
                            if (listener != null) {
                                listener.onHotspotHaveInternet(true);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onHotspotUnexpectedResponse();
                        }
                    }
                    break;

                case "login": // return to auth page on error
                    // Without an "error" key, a return to the login page ends a trial or status
                    // check, or shows the portal for a test. After a login, including a test that
                    // chained into one, or when an error key is present, it is reported as an
                    // error with the optional message, which may be empty.
                    if (REQ_LOGIN != mRequestId && !json.has("error")) {
                        if (REQ_TRIAL == mRequestId) {
                            if (listener != null) {
                                listener.onHotspotTrialEnd();
                            }
                        } else if (REQ_TEST == mRequestId) {
                            if (listener != null) {
                                listener.onHotspotPortal();
                            }
                        } else if (REQ_STATUS == mRequestId) {
                            if (listener != null) {
                                listener.onHotspotTrialEnd();
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onHotspotError(json.optString("error"), true);
                        }
                    }
                    break;

                case "error":
                    if (listener != null) {
                        listener.onHotspotError(json.optString("error"), false);
                    }
                    break;

                case "status": // have statistics
                    if (listener != null) {
                        // An "error" key takes precedence over the counters. A missing counter key
                        // throws and ends in onHotspotUnready.
                        if (json.has("error")) {
                            listener.onHotspotError(json.getString("error"), false);
                        } else {
                            final Statistics statistics = new Statistics();
                            statistics.bytesIn = json.getLong("bytes-in");
                            statistics.bytesOut = json.getLong("bytes-out");
                            statistics.uptime = json.getInt("uptime-secs");
                            statistics.sessionTimeLeft = json.getInt("session-time-left-secs");
                            listener.onHotspotStatus(statistics);
                        }
                    }
                    break;

                case "logout":
                    // Logout clears the CHAP data, gateway links, stored credentials and logged-in
                    // flag before the callback.
                    reset();
                    removeCredentials();

                    if (listener != null) {
                        listener.onHotspotLoggedOut();
                    }
                    break;

                default:
                    if (listener != null) {
                        listener.onHotspotUnexpectedResponse();
                    }
                    break;
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onHotspotUnready();
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, and the partial response
     * is ignored.
     */
    @Override
    protected void onCancelled(final POSTRequest response) {
        final Listener listener = mListenerRef.get();
        if (listener != null) {
            listener.onHotspotRequestCancelled();
        }
    }
}
