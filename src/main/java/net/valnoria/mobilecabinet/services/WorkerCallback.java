package net.valnoria.mobilecabinet.services;

import android.content.Context;

public interface WorkerCallback {
	/**
	 * pReschedule true asks for a retry. This may be called from a worker's background thread.
	 */
	void onWorkerJobFinished(int pJobId, boolean pReschedule);
	/**
	 * Schedules pJobId again, replacing any pending job with that id.
	 */
	void reschedule(int pJobId);
	Context getContext();
}
