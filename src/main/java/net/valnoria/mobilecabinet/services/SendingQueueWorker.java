/*
 * Runs one of the upload queues as a worker job, picking the queue from the job id it was created
 * with. start maps the id to a BaseQueue subclass and skips empty queues. Otherwise it sends on a
 * new thread, which reports back through the callback and asks for a reschedule when the send
 * failed.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;

import net.valnoria.mobilecabinet.net.AccessPointQueue;
import net.valnoria.mobilecabinet.net.BaseQueue;
import net.valnoria.mobilecabinet.net.DesiredLocationQueue;
import net.valnoria.mobilecabinet.net.FeedbackQueue;
import net.valnoria.mobilecabinet.net.NetworkDiagnosticInfoQueue;
import net.valnoria.mobilecabinet.net.NetworkTestInfoQueue;

public class SendingQueueWorker implements Worker {
	private final WorkerCallback mListener;
	private final int mWorkerId;
	private Thread mThread;

	SendingQueueWorker(WorkerCallback pListener, int pWorkerId) {
		mListener = pListener;
		mWorkerId = pWorkerId;
	}

	@Override
	public boolean start(final Context pContext) {
		BaseQueue sendQueue;
		// Any id outside the five queue jobs makes start return false, so WorkerManager never
		// keeps such a worker.
		switch (mWorkerId) {
			case WorkerManager.JOB_SEND_DESIRED_LOCATION:
				sendQueue = new DesiredLocationQueue();
				break;

			case WorkerManager.JOB_SEND_ACCESS_POINTS:
				sendQueue = new AccessPointQueue();
				break;

			case WorkerManager.JOB_SEND_FEEDBACK:
				sendQueue = new FeedbackQueue();
				break;

			case WorkerManager.JOB_SEND_NETWORK_DIAG_INFO:
				sendQueue = new NetworkDiagnosticInfoQueue();
				break;

			case WorkerManager.JOB_SEND_NETWORK_TEST_INFO:
				sendQueue = new NetworkTestInfoQueue();
				break;

			default:
				return false;
		}
		// With an empty queue no thread is started, and the false result keeps WorkerManager from
		// listing this worker.
		if (sendQueue.isEmpty(pContext))
			return false;

		final BaseQueue queue = sendQueue;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = queue.sendData(pContext);
				if (null != mListener) {
					// A failed send (sent false) becomes pReschedule true, so the callback is
					// asked to try again later.
					mListener.onWorkerJobFinished(mWorkerId, !sent);
				}
			}
		});
		mThread.start();
		return true;
	}

	@Override
	public boolean cancel() {
		if (null != mThread) {
			// interrupt only signals the thread and does not wait for it; cancel reports success
			// at once.
			mThread.interrupt();
		}
		return true;
	}

	@Override
	public int getId() {
		return mWorkerId;
	}
}
