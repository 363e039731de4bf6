/*
 * Keeps the running workers, at most one per job id, and creates the Worker type that matches an
 * id. startWorker declines while the connection flag is off, or when the id is already running,
 * unknown, or its worker's start declines; only started workers are listed. A finished worker is
 * dropped through removeWorker, and stopWorker or stopAllWorkers cancel workers. List access is
 * synchronized; the connection flag is not.
 */
package net.valnoria.mobilecabinet.services;

import java.util.ArrayList;

class WorkerManager {
	/**
	 * These ids are used as JobScheduler job ids and as worker ids alike.
	 */
	static final int JOB_HOTSPOT = 0;
	static final int JOB_STATS_SEND = 1;
	static final int JOB_PREFERENCE_SYNC = 2;
	static final int JOB_SEND_FCM_TOKEN = 3;
	static final int JOB_SEND_DESIRED_LOCATION = 4;
	static final int JOB_SEND_ACCESS_POINTS = 5;
	static final int JOB_SEND_FEEDBACK = 6;
	static final int JOB_SEND_NETWORK_DIAG_INFO = 7;
	static final int JOB_SEND_NETWORK_TEST_INFO = 8;
	private final ArrayList<Worker> mWorkers;
	private boolean mHaveInternetConnection;

	WorkerManager() {
		mWorkers = new ArrayList<>();
	}

	void setHaveInternetConnection(boolean pHaveInternetConnection) {
		mHaveInternetConnection = pHaveInternetConnection;
	}

	synchronized boolean startWorker(WorkerCallback pListener, int pWorkerId) {
		if (!mHaveInternetConnection)
			return false;
		for (Worker worker : mWorkers) {
			if (worker.getId() == pWorkerId) {
				return false;
			}
		}
		Worker worker = null;
		switch (pWorkerId) {
			case JOB_HOTSPOT:
				worker = new HotspotWorker(pListener, pWorkerId);
				break;

			case JOB_STATS_SEND:
				worker = new StatsSendWorker(pListener, pWorkerId);
				break;

			case JOB_PREFERENCE_SYNC:
				worker = new PreferenceSyncWorker(pListener, pWorkerId);
				break;

			case JOB_SEND_FCM_TOKEN:
				worker = new FCMTokenSendWorker(pListener, pWorkerId);
				break;

			case JOB_SEND_DESIRED_LOCATION:
			case JOB_SEND_ACCESS_POINTS:
			case JOB_SEND_FEEDBACK:
			case JOB_SEND_NETWORK_DIAG_INFO:
			case JOB_SEND_NETWORK_TEST_INFO:
				worker = new SendingQueueWorker(pListener, pWorkerId);
				break;
		}
		if (null == worker)
			return false;
		// startWorker holds the lock, so a worker thread that finishes at once waits in
		// removeWorker until the add below is done.
		boolean started = worker.start(pListener.getContext());
		if (started) {
			mWorkers.add(worker);
		}
		return started;
	}

	synchronized boolean stopWorker(int pWorkerId) {
		for (int i=0; i < mWorkers.size(); i++) {
			Worker worker = mWorkers.get(i);
			if (worker.getId() == pWorkerId) {
				// Removed before cancel, so a finish report caused by the cancel finds nothing
				// left to remove.
				mWorkers.remove(i);
				return worker.cancel();
			}
		}
		return false;
	}

	synchronized void stopAllWorkers() {
		for (int i=0; i < mWorkers.size(); i++) {
			Worker worker = mWorkers.get(i);
			worker.cancel();
		}
		// Cleared only after every worker has been cancelled.
		mWorkers.clear();
	}

	synchronized void removeWorker(int pWorkerId) {
		for (int i=0; i < mWorkers.size(); i++) {
			Worker worker = mWorkers.get(i);
			if (worker.getId() == pWorkerId) {
				mWorkers.remove(i);
				break;
			}
		}
	}
}
