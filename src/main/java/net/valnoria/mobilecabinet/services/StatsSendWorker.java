/*
 * Sends a device statistics report to the API's device/stats endpoint, throttled by the time of
 * the previous send, and after a successful send with a token runs a preference sync. start checks
 * and records the last send time in the default shared preferences. A background thread then
 * builds the form fields, posts them, and either starts a CabinetRequest or calls endJob. The
 * thread's error and failure paths and every sync callback end in endJob, which reports to the
 * callback without a reschedule.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CabinetRequest;
import net.valnoria.mobilecabinet.net.CabinetState;
import net.valnoria.mobilecabinet.net.RequestResponse;
import net.valnoria.mobilecabinet.preferences.Keys;

public class StatsSendWorker implements Worker, CabinetRequest.OnCabinetPreferenceSyncListener {
	private final WorkerCallback mListener;
	private final int mWorkerId;
	private Thread mThread;
	private CabinetRequest mCabinetRequest;
	/**
	 * Preference holding the wall-clock millis when the last send was started; a missing value
	 * reads as 0, meaning no send yet.
	 */
	private static final String KEY_LAST_STATS_SEND_TIME = "lastStatsSendTime";
	/**
	 * сколько времени может пройти с момента предыдущей отправки,
	 * при которой действительно нужно отправить статистику (15 минут)
	 */
	static final long STATS_SEND_PERIOD_MILLIS = 15 * 60 * 1000L;
	/**
	 * дополнительно ще минуту
	 */
	private static final long STATS_SEND_DELTA_MILLIS = 60 * 1000L;

	StatsSendWorker(WorkerCallback pListener, int pWorkerId) {
		mListener = pListener;
		mWorkerId = pWorkerId;
	}

	@Override
	public boolean start(final Context pContext) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(pContext);
		long timePrevious = sharedPref.getLong(KEY_LAST_STATS_SEND_TIME, 0);
		long timeCurrent = System.currentTimeMillis();
		// The threshold is 15 min minus 1 min, i.e. 840000 ms, so a run up to a minute early still
		// sends. Example: previous 1000000 and current 1800000 give 800000 < 840000, so nothing is
		// sent. A clock set backwards gives a negative gap and also skips.
		if ((timeCurrent - timePrevious) < (STATS_SEND_PERIOD_MILLIS - STATS_SEND_DELTA_MILLIS)) {
			// нет необходимости что-либо отправлять: с предыдущей отправки прошло слишком мало времени
			return false;
		}
		// The time is recorded before the request is made, so a failed or cancelled send still
		// pushes back the next one.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(KEY_LAST_STATS_SEND_TIME, timeCurrent);
		editor.apply();
		// Inside the lambda, this is the worker itself, which is why it can be passed below as the
		// CabinetRequest listener.
		mThread = new Thread(() -> {
			final ArrayList<String> fields = createFields(pContext, timePrevious);
			final String token = CabinetState.getToken(pContext);
			APIRequest request;
			try {
				request = new APIRequest("device/stats");
				// Without a token the stats are still posted, only without the bearer header.
				if (null != token && !token.isEmpty())
					request.setBearerAuthorization(token);
				for (String field : fields)
					request.addField(field);
				request.finish();
				final RequestResponse response = new RequestResponse(request);
				// A preference sync needs a token; with a failed response or no token the job ends
				// here instead.
				if (response.isSuccess() && null != token) {
					mCabinetRequest = new CabinetRequest(this, token);
					mCabinetRequest.doPreferenceSync();
				} else {
					endJob();
				}
			} catch (IOException | NullPointerException e) {
				Log.e(Logging.TAG, "Exception", e);
				endJob();
			}
		});
		mThread.start();
		return true;
	}

	@Override
	public boolean cancel() {
		if (null != mThread) {
			mThread.interrupt();
			mThread = null;
		}
		if (null != mCabinetRequest) {
			mCabinetRequest.cancel(true);
			mCabinetRequest = null;
		}
		// This value reaches onStopJob through WorkerManager.stopWorker, where false tells
		// JobScheduler not to reschedule.
		return false;
	}

	@Override
	public int getId() {
		return mWorkerId;
	}

	private void endJob() {
		mThread = null;
		mCabinetRequest = null;
		if (null != mListener) {
			mListener.onWorkerJobFinished(mWorkerId, false);
		}
	}

	/**
	 * Builds the form body as pieces joined in order. The first piece has no leading '&' and the
	 * rest do, so the first entry must stay first. last_request is the number of seconds since the
	 * previous send, or 0 if there was none. Example: a send 90500 ms ago gives 90.
	 */
	private ArrayList<String> createFields(Context pContext, long pLastSendTime) {
		MACKeeper.obtainMacAddress(pContext);
		final ArrayList<String> fields = new ArrayList<>(15);
		fields.add("device_id=" + Installation.androidId(pContext));
		fields.add("&install_id=" + Installation.id(pContext));
		fields.add("&last_request=" + ((0L == pLastSendTime) ? 0L : (System.currentTimeMillis() - pLastSendTime) / 1000L));
		fields.add("&release=" + android.os.Build.VERSION.RELEASE);
		fields.add("&sdk=" + Build.VERSION.SDK_INT);
		fields.add("&board=" + Build.BOARD);
		fields.add("&brand=" + Build.BRAND);
		fields.add(String.format("&device=%s %s", Build.MANUFACTURER, Build.MODEL));
		fields.add("&hardware=" + Build.HARDWARE);
		fields.add("&mac=" + MACKeeper.getMacAddress());
		fields.add("&version=" + BuildConfig.VERSION_NAME);
		String fcmToken = MessagingService.getFcmToken(pContext);
		// The FCM token field is left out entirely while no token is stored.
		if (null != fcmToken) {
			fields.add("&fcm_token=" + fcmToken);
		}
		// так будет работать только на SDK 21+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != connectivityManager) {
				// тут используем не activeNetwork, так как хотим получить всю инфу по Wi-Fi, даже если есть какая-то другая связь
				final NetworkInfo netInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (null != netInfoWifi && netInfoWifi.isConnected()) {
					final WifiManager wm = (WifiManager) pContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (null != wm) {
						final WifiInfo wifi = wm.getConnectionInfo();
						if (null != wifi) {
							// freq is added only while Wi-Fi is connected, so the number of fields
							// varies from send to send.
							fields.add("&freq=" + wifi.getFrequency());
						}
					}
				}
			}
		}
		return fields;
	}

	@Override
	public void onCabinetRequestCancelled() {
		endJob();
	}

	@Override
	public void onCabinetFreeWifiPing(boolean pAllowed) {
		endJob();
	}

	@Override
	public void onCabinetInvalidToken() {
		endJob();
	}

	@Override
	public void onCabinetError(String pError) {
		endJob();
	}

	@Override
	public void onCabinetPreferenceSync(boolean pMessages, int pMoneyDue) {
		if (null != mListener) {
			final Context context = mListener.getContext();
			if (null != context) {
				// Saved before endJob, so the reply is in preferences by the time the job is
				// reported finished.
				Keys.updateMoneyNotification(context, pMessages, pMoneyDue, false);
			}
		}
		endJob();
	}
}
