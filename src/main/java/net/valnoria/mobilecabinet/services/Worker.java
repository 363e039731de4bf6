/*
 * Contract WorkerManager drives: start a job, cancel it, report its id.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;

public interface Worker {
	boolean start(final Context pContext);
	boolean cancel();
	int getId();
}
