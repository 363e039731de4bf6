/*
 * Pushes the locally stored money-notification settings to the cabinet server as a worker job,
 * then saves the server's reply back into preferences. start reads the settings and the token,
 * builds a CabinetRequest with this object as its listener and fires doPreferenceSync. The request
 * answers through one of the listener callbacks. Each callback ends in endJob, which clears the
 * request and reports the job as finished without a reschedule.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;

import net.valnoria.mobilecabinet.net.CabinetRequest;
import net.valnoria.mobilecabinet.net.CabinetState;
import net.valnoria.mobilecabinet.preferences.Keys;

public class PreferenceSyncWorker implements Worker, CabinetRequest.OnCabinetPreferenceSyncListener {
	private final WorkerCallback mListener;
	private final int mWorkerId;
	private CabinetRequest mCabinetRequest;

	PreferenceSyncWorker(WorkerCallback pListener, int pWorkerId) {
		mListener = pListener;
		mWorkerId = pWorkerId;
	}

	@Override
	public boolean start(Context pContext) {
		boolean enabled;
		int money;
		long time;

		final Keys.MoneyNotification moneyNotification = Keys.getMoneyNotification(pContext);
		enabled = moneyNotification.enabled;
		money = moneyNotification.money;
		// The stored time is in milliseconds but the request takes seconds; integer division
		// truncates, e.g. 90500 ms becomes 90.
		time = moneyNotification.time / 1000L;
		final String token = CabinetState.getToken(pContext);
		mCabinetRequest = new CabinetRequest(this, token);

		mCabinetRequest.doPreferenceSync(time, enabled, money);
		// start never declines, so WorkerManager always registers this worker once it is created.
		return true;
	}

	@Override
	public boolean cancel() {
		if (null != mCabinetRequest) {
			mCabinetRequest.cancel(true);
			// Clearing the field turns a second cancel, or a cancel after the job ended, into a
			// no-op.
			mCabinetRequest = null;
		}
		return true;
	}

	@Override
	public int getId() {
		return mWorkerId;
	}

	private void endJob() {
		mCabinetRequest = null;
		if (null != mListener) {
			mListener.onWorkerJobFinished(mWorkerId, false);
		}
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
			// The context comes from the callback, not from start; without one the reply is
			// dropped but the job still ends.
			final Context context = mListener.getContext();
			if (null != context) {
				Keys.updateMoneyNotification(context, pMessages, pMoneyDue, false);
			}
		}
		endJob();
	}
}
