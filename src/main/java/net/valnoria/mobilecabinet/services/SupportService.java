/*
 * Long-lived service that runs worker jobs directly through its own WorkerManager, driven by
 * network changes, local broadcasts and bound clients. Connectivity and Wi-Fi events switch the
 * manager's connection flag and start the upload jobs. Stats sending goes through MSG_SEND_STATS
 * on a Handler, and onWorkerJobFinished posts it again after each stats run, so it repeats every
 * STATS_SEND_PERIOD_MILLIS. onCreate builds the handler, manager and receivers, and onDestroy
 * unregisters and clears them. The finish callback and onDestroy synchronize on the service.
 */
package net.valnoria.mobilecabinet.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valnoria.mobilecabinet.net.AccessPointList;
import net.valnoria.mobilecabinet.net.AccessPointQueue;
import net.valnoria.mobilecabinet.net.ConnectivityReceiver;
import net.valnoria.mobilecabinet.net.WifiReceiver;

public class SupportService extends Service implements Handler.Callback, WorkerCallback, ConnectivityReceiver.Listener, WifiReceiver.Listener {
	private WorkerManager mWorkerManager;
	private ConnectivityReceiver mConnectivityReceiver;
	/**
	 * The only what-code that handleMessage acts on.
	 */
	private static final int MSG_SEND_STATS = 0;
	private Handler mHandler;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Handler(Callback) uses the looper of the creating thread, here the main thread, so
		// handleMessage and the stats job start there.
		mHandler = new Handler(this);
		mWorkerManager = new WorkerManager();
		mConnectivityReceiver = new ConnectivityReceiver(this);
		mConnectivityReceiver.registerReceiver(this);
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ServiceMessages.MSG_NEW_FCM_TOKEN);
		intentFilter.addAction(ServiceMessages.MSG_FORCE_SEND_STATS);
		intentFilter.addAction(ServiceMessages.MSG_SEND_NETWORK_TEST_INFO);
		// Only the three package-private actions are filtered, so no other local broadcast reaches
		// mMessagesReceiver.
		localBroadcastManager.registerReceiver(mMessagesReceiver, intentFilter);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(mMessagesReceiver);
		mConnectivityReceiver.unregisterReceiver(this);
		mConnectivityReceiver = null;
		mWorkerManager.stopAllWorkers();
		mWorkerManager = null;
		// A stats message still queued would reach the gone manager.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	// Receiver для локальных сообщений
	private final BroadcastReceiver mMessagesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			final String action = pIntent.getAction();
			if (null == action)
				return;
			switch (action) {
				case ServiceMessages.MSG_NEW_FCM_TOKEN:
					sendFCMToken();
					break;

				case ServiceMessages.MSG_FORCE_SEND_STATS:
					// A forced request drops any pending stats message and queues one to run right
					// away.
					sendMsgSendStats(true);
					break;

				case ServiceMessages.MSG_SEND_NETWORK_TEST_INFO:
					sendNetworkTestInfo();
					break;
			}
		}
	};
	private final IBinder mBinder = new LocalBinder();

	@Override
	public boolean handleMessage(Message pMessage) {
		switch (pMessage.what) {
			case MSG_SEND_STATS:
				// If startWorker declines (no connection, a stats worker already listed, or
				// StatsSendWorker throttling), no finish callback arrives. The periodic re-post
				// then stops until sendMsgSendStats runs again.
				mWorkerManager.startWorker(this, WorkerManager.JOB_STATS_SEND);
				break;
		}
		return true;
	}

	private void removeMsgSendStats() {
		mHandler.removeMessages(MSG_SEND_STATS);
	}

	/**
	 * A non-forced call does nothing while a stats message is pending, including the delayed
	 * periodic one, so repeated connect events queue at most one.
	 */
	private void sendMsgSendStats(boolean pForceNow) {
		if (pForceNow) {
			mHandler.removeMessages(MSG_SEND_STATS);
		} else if (mHandler.hasMessages(MSG_SEND_STATS)) {
			return;
		}
		mHandler.sendEmptyMessage(MSG_SEND_STATS);
	}

	/**
	 * Запуск процесса синхронизации настроек на сервере с таковыми в приложении
	 */
	public void syncPreferences() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_PREFERENCE_SYNC);
	}

	private void sendFCMToken() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_FCM_TOKEN);
	}

	public void sendDesiredLocation() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_DESIRED_LOCATION);
	}

	private void sendAccessPoints() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_ACCESS_POINTS);
	}

	public void sendFeedback() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_FEEDBACK);
	}

	public void sendNetworkDiagnosticInfo() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_NETWORK_DIAG_INFO);
	}

	private void sendNetworkTestInfo() {
		mWorkerManager.startWorker(this, WorkerManager.JOB_SEND_NETWORK_TEST_INFO);
	}

	public class LocalBinder extends Binder {
		/**
		 * Получение текущего экземпляра сервиса для обращения к публичним методам
		 * @return инст. сервиса для обращения к публичним методам
		 */
		public SupportService getService() {
			return SupportService.this;
		}
	}

	@Override
	public IBinder onBind(Intent pIntent) {
		return mBinder;
	}

	@Override
	public synchronized void onWorkerJobFinished(int pJobId, boolean pReschedule) {
		// A worker thread may finish after onDestroy, which holds the same lock.
		if (null == mWorkerManager)
			return;
		mWorkerManager.removeWorker(pJobId);
		if (WorkerManager.JOB_STATS_SEND == pJobId) {
			/*
			 * здесь заставляем свой код отправлять статистику с периодичностью STATS_SEND_PERIOD_MILLIS
			 * без участия JobScheduler
			 */
			mHandler.sendEmptyMessageDelayed(MSG_SEND_STATS, StatsSendWorker.STATS_SEND_PERIOD_MILLIS);
		}
	}

	@Override
	public void reschedule(int pJobId) {

	}

	@Override
	public void onDisconnect() {
		// Clearing the flag makes startWorker refuse every job. Dropping the pending stats message
		// stops the periodic loop until a connect event posts it again; workers already running
		// are not stopped.
		mWorkerManager.setHaveInternetConnection(false);
		removeMsgSendStats();
	}

	@Override
	public void onConnectNetwork(NetworkInfo pNetworkInfo, boolean pNeedPause) {
		mWorkerManager.setHaveInternetConnection(true);
		sendMsgSendStats(false);
	}

	@Override
	public void onConnectWiFi(WifiInfo pWiFiInfo) {
		mWorkerManager.setHaveInternetConnection(true);
		// A Wi-Fi connection also starts the hotspot job and tries every upload queue. Each queue
		// worker declines on its own when its queue is empty.
		mWorkerManager.startWorker(this, WorkerManager.JOB_HOTSPOT);
		sendMsgSendStats(false);
		sendDesiredLocation();
		sendAccessPoints();
		sendFeedback();
		sendNetworkDiagnosticInfo();
	}

	@Override
	public void onReconnect(String ssid, int state, String bssid, int rssi) {

	}

	@Override
	public void onScanResults(AccessPointList pAccessPointList) {
		if (AccessPointQueue.updateQueue(this, pAccessPointList)) {
			sendAccessPoints();
		}
	}

	@Override
	public Context getContext() {
		// WorkerManager passes this context to each worker's start, and workers read it back for
		// their replies.
		return this;
	}
}
