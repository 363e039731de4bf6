/*
 * Runs one call to the cabinet API server on a background thread and hands the parsed result to a
 * listener on the UI thread. A caller picks the call with one do method, which stores the request
 * id, form fields and flags and then executes the task. doInBackground maps the id to an endpoint,
 * adds the bearer token and fields, and sends the request. onPostExecute sorts the response into
 * error, invalid-token or per-request callbacks. An AsyncTask executes only once, so each instance
 * serves a single request.
 */
package net.valnoria.mobilecabinet.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.valnoria.mobilecabinet.DeferralInfo;
import net.valnoria.mobilecabinet.FreeWifiNumber;
import net.valnoria.mobilecabinet.Letter;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CabinetRequest extends AsyncTask<Void, Void, APIRequest> {

    /**
     * Callbacks every listener must handle: failures, a rejected token, the ping result and
     * cancellation. onCabinetError gets null when no server message is available.
     */
    public interface OnCabinetBaseListener {
        void onCabinetError(String message);
        void onCabinetInvalidToken();
        void onCabinetFreeWifiPing(boolean result);
        void onCabinetRequestCancelled();
    }

    /**
     * Receives the results of account requests; a listener that implements only the base interface
     * gets nothing on success for these.
     */
    public interface OnCabinetInteractionListener extends OnCabinetBaseListener {
        void onCabinetUpdate(boolean clear, CabinetState state);
        void onCabinetLogout();
        void onCabinetDeferralInfo(DeferralInfo info);
        void onCabinetDeferralActivation(long time);
        void onCabinetFreeWifiNumbers(ArrayList<FreeWifiNumber> numbers);
        void onCabinetMessages(ArrayList<Letter> messages);
    }

    public interface OnCabinetPreferenceSyncListener extends OnCabinetBaseListener {
        void onCabinetPreferenceSync(boolean enabled, int money);
    }

    /**
     * Request ids, set by the do methods and switched on in both doInBackground and onPostExecute.
     * Deferral info and activation share an endpoint, as do both preference calls.
     */
    private static final int REQ_LOGIN = 0;
    private static final int REQ_UPDATE = 1;
    private static final int REQ_LOGOUT = 2;
    private static final int REQ_DEFERRAL_INFO = 3;
    private static final int REQ_DEFERRAL_ACTIVATION = 4;
    private static final int REQ_GET_FREEWIFI_NUMBERS = 5;
    private static final int REQ_ADD_FREEWIFI_NUMBER = 6;
    private static final int REQ_PREFERENCE_SYNC = 7;
    private static final int REQ_MESSAGES = 8;
    private static final int REQ_FREEWIFI_PING = 9;

    /**
     * Held weakly so the pending task does not keep the listener alive; if the listener has been
     * collected, the result is dropped.
     */
    private final WeakReference<OnCabinetBaseListener> mListenerRef;
    /**
     * May be null from the one-argument constructor; then only requests flagged mNoTokenNeeded are
     * sent.
     */
    private final String mToken;
    private int mRequestId;
    /**
     * Form fields already joined for sending: every field after the first carries a leading &, for
     * example device_id=D, &username=U, &password=H.
     */
    private String[] mFields;
    private String mLogin;
    /**
     * Lets the request go out without a token; set for login, message lookup and ping.
     */
    private boolean mNoTokenNeeded;

    public CabinetRequest(OnCabinetBaseListener listener) {
        this(listener, null);
    }

    public CabinetRequest(OnCabinetBaseListener listener, String cabinetToken) {
        mListenerRef = new WeakReference<>(listener);
        mToken = cabinetToken;
    }

    public final String getToken() {
        return mToken;
    }

    // LOGIN
    public void doLogin(final String deviceId, final String username, final String password) {
        // The password is sent only as a hash. If hashing yields null, the task is never executed,
        // so no callback fires.
        final String passwordHash = Utils.calculateHash(password.getBytes());
        if (passwordHash != null) {
            mRequestId = REQ_LOGIN;
            mNoTokenNeeded = true;
            mFields = new String[]{
                    "device_id=" + deviceId,
                    "&username=" + username,
                    "&password=" + passwordHash
            };
            // Kept so the resulting CabinetState carries the user name.
            mLogin = username;
            execute();
        }
    }

    // UPDATE
    public void doUpdate(String login) {
        mRequestId = REQ_UPDATE;
        // No fields: the request carries only the token to identify the user.
        mLogin = login;
        execute();
    }

    // LOGOUT
    public void doLogout(String deviceId) {
        mRequestId = REQ_LOGOUT;
        mFields = new String[]{
                "device_id=" + deviceId
        };
        execute();
    }

    // DEFERRAL INFO
    public void doRequestDeferralInfo() {
        mRequestId = REQ_DEFERRAL_INFO;
        execute();
    }

    // DEFERRAL ACTIVATION
    public void doRequestDeferralActivation(int hours, String password) {
        final String passwordHash = Utils.calculateHash(password.getBytes());
        if (passwordHash != null) {
            mRequestId = REQ_DEFERRAL_ACTIVATION;
            mFields = new String[]{
                    "hours=" + hours,
                    "&password=" + passwordHash
            };
            execute();
        }
    }

    // FreeWifi NUMBERS
    public void doRequestFreeWifiNumbers() {
        mRequestId = REQ_GET_FREEWIFI_NUMBERS;
        execute();
    }

    // ADD FreeWifi NUMBER
    public void doAddFreeWifiNumber(String password) {
        final String passwordHash = Utils.calculateHash(password.getBytes());
        if (passwordHash != null) {
            mRequestId = REQ_ADD_FREEWIFI_NUMBER;
            mFields = new String[]{
                    "password=" + passwordHash
            };
            execute();
        }
    }

    // PREFERENCE SYNC
    public void doPreferenceSync() {
        mRequestId = REQ_PREFERENCE_SYNC;
        execute();
    }

    // PREFERENCE SENDING
    public void doPreferenceSync(long nexttime, boolean notification, int money) {
        // Same request id and endpoint as the overload above, but with fields. For example, (1700,
        // true, 50) sends time=1700, &enabled=1, &money=50.
        mRequestId = REQ_PREFERENCE_SYNC;
        mFields = new String[]{
                "time=" + nexttime,
                "&enabled=" + (notification ? 1 : 0),
                "&money=" + money
        };
        execute();
    }

    // DEVICE MESSAGES
    public void doMessagesLookup(String deviceId) {
        mRequestId = REQ_MESSAGES;
        mNoTokenNeeded = true;
        mFields = new String[]{
                "device_id=" + deviceId
        };
        execute();
    }

    // FREE WIFI PING
    public void doFreeWifiPing() {
        mRequestId = REQ_FREEWIFI_PING;
        mNoTokenNeeded = true;
        execute();
    }

    @Override
    protected APIRequest doInBackground(Void... v) {
        final String address;
        // Unknown ids return null, which onPostExecute reports as an error.
        switch (mRequestId) {
            case REQ_LOGIN:
                address = "user/login";
                break;
            case REQ_UPDATE:
                address = "user/details";
                break;
            case REQ_LOGOUT:
                address = "user/logout";
                break;
            case REQ_DEFERRAL_INFO:
            case REQ_DEFERRAL_ACTIVATION:
                address = "user/deferral";
                break;
            case REQ_GET_FREEWIFI_NUMBERS:
                address = "user/free-wifi/numbers";
                break;
            case REQ_ADD_FREEWIFI_NUMBER:
                address = "user/free-wifi/number/add";
                break;
            case REQ_PREFERENCE_SYNC:
                address = "user/notification";
                break;
            case REQ_MESSAGES:
                address = "device/messages";
                break;
            case REQ_FREEWIFI_PING:
                address = "free-wifi/ping";
                break;
            default:
                return null;
        }

        try {
            final APIRequest request = new APIRequest(address);
            // An empty token counts as none. Without a token, only requests that set
            // mNoTokenNeeded continue; the others return null and surface as onCabinetError(null).
            if (mToken != null && !mToken.isEmpty()) {
                request.setBearerAuthorization(mToken);
            } else if (!mNoTokenNeeded) {
                return null;
            }
            if (mFields != null) {
                for (String field : mFields) {
                    request.addField(field);
                }
            }
            // The request is completed here, off the UI thread, before it is returned.
            request.finish();

            return request;
        } catch (IOException e) {
            // Any I/O failure while building or sending is logged and becomes a null result.
            Log.e(Logging.TAG, "Exception", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(APIRequest result) {
        // Checks run in a fixed order: listener gone, no request, HTTP 401, unsuccessful response,
        // then per-request handling. The 401 check comes before parsing, so an expired token is
        // reported as such rather than as a generic error.
        final OnCabinetBaseListener l = mListenerRef.get();
        if (l == null) {
            return;
        }
        if (result == null) {
            l.onCabinetError(null);
            return;
        }
        if (HttpsURLConnection.HTTP_UNAUTHORIZED == result.getResponseCode()) {
            l.onCabinetInvalidToken();
            return;
        }

        RequestResponse response = new RequestResponse(result);
        if (!response.isSuccess()) {
            // A failed ping is a normal outcome rather than an error, so it goes to
            // onCabinetFreeWifiPing(false).
            if (REQ_FREEWIFI_PING == mRequestId) {
                l.onCabinetFreeWifiPing(false);
            } else {
                l.onCabinetError(response.getErrorMessage());
            }
            return;
        }
        if (REQ_FREEWIFI_PING == mRequestId) {
            l.onCabinetFreeWifiPing(true);
            return;
        }

        // Logout delivers no data, so it returns before the JSON is read.
        if (REQ_LOGOUT == mRequestId) {
            if (l instanceof OnCabinetInteractionListener) {
                ((OnCabinetInteractionListener) l).onCabinetLogout();
            }
            return;
        }

        try
        {
            final JSONObject jsonObject = response.getJsonObject();

            // Each case delivers only if the listener implements the matching interface; otherwise
            // success is silent. Missing required keys throw JSONException, which becomes
            // onCabinetError(null).
            switch (mRequestId) {
                case REQ_LOGIN:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetUpdate(true, new CabinetState(mLogin, mToken, jsonObject));
                    }
                    break;
                case REQ_UPDATE:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetUpdate(false, new CabinetState(mLogin, mToken, jsonObject));
                    }
                    break;
                case REQ_MESSAGES:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetMessages(parseMessages(jsonObject));
                    }
                    break;
                case REQ_DEFERRAL_INFO:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetDeferralInfo(new DeferralInfo(jsonObject));
                    }
                    break;
                case REQ_DEFERRAL_ACTIVATION:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetDeferralActivation(jsonObject.getLong("deferral"));
                    }
                    break;
                case REQ_PREFERENCE_SYNC:
                    if (l instanceof OnCabinetPreferenceSyncListener) {
                        ((OnCabinetPreferenceSyncListener) l).onCabinetPreferenceSync(
                                jsonObject.getBoolean("enabled"),
                                jsonObject.optInt("money"));
                    }
                    break;
                case REQ_GET_FREEWIFI_NUMBERS:
                // The add response is parsed the same way as a lookup, from its numbers array.
                case REQ_ADD_FREEWIFI_NUMBER:
                    if (l instanceof OnCabinetInteractionListener) {
                        ((OnCabinetInteractionListener) l)
                                .onCabinetFreeWifiNumbers(parseNumbers(jsonObject));
                    }
                    break;
                default:
                    break;
            }
        }
        catch (JSONException e)
        {
            Log.e(Logging.TAG, "Exception", e);
            l.onCabinetError(null);
        }
    }

    @Override
    protected void onCancelled(APIRequest result) {
        final OnCabinetBaseListener l = mListenerRef.get();
        if (l != null) {
            l.onCabinetRequestCancelled();
        }
    }

    /**
     * Returns null, not an empty list, when the array is empty, and a missing numbers key throws.
     * For example, a two-item array yields a list of two FreeWifiNumber objects in server order.
     */
    private ArrayList<FreeWifiNumber> parseNumbers(JSONObject jsonObject) throws JSONException {
        final JSONArray array = jsonObject.getJSONArray("numbers");
        if (array.length() > 0) {
            final ArrayList<FreeWifiNumber> wifiNumbers = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                wifiNumbers.add(new FreeWifiNumber(array.getJSONObject(i)));
            }
            return wifiNumbers;
        }
        return null;
    }

    /**
     * Same contract as parseNumbers, for the messages array: null when it is empty, an exception
     * when it is absent.
     */
    private ArrayList<Letter> parseMessages(JSONObject jsonObject) throws JSONException {
        JSONArray array = jsonObject.getJSONArray("messages");
        if (array.length() > 0) {
            final ArrayList<Letter> messages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(new Letter(array.getJSONObject(i)));
            }
            return messages;
        }
        return null;
    }
}
