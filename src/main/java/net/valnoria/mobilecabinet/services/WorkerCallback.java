package net.valnoria.mobilecabinet.services;

import android.content.Context;

public interface WorkerCallback {
	/**
	 * pReschedule true asks for a retry. This may be called from a worker's background thread.
	 */
	void onWorkerJobFinished(int pJobId, boolean pReschedule);
	void reschedule();
	Context getContext();
}
