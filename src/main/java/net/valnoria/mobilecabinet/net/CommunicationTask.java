/*
 * Runs an HTTP POST that the listener prepares, on a background thread, and hands the result back
 * on the main thread together with a caller-chosen task id. doInBackground asks the listener for
 * the request, calls finish() and wraps the outcome in a RequestResponse; an IOException becomes
 * an error response that carries its message. The listener is held weakly: once it is collected,
 * an empty response is returned and no callback is made.
 */
package net.valnoria.mobilecabinet.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.valnoria.mobilecabinet.Logging;

public class CommunicationTask extends AsyncTask<Void, Void, RequestResponse>
{
	public interface Listener
	{
		/**
		 * Called on the background thread; returning null skips the request and yields an empty
		 * response.
		 */
		POSTRequest onCommunicationTaskPrepare(int taskId) throws IOException;

		void onCommunicationTaskResponse(int taskId, RequestResponse response);

		void onCommunicationTaskCancelled(int taskId, RequestResponse response);
	}

	private final WeakReference<Listener> mListenerRef;
	private final int mTaskId;

	public CommunicationTask(Listener listener)
	{
		this(listener, 0);
	}

	/**
	 * The task id lets one listener tell several tasks apart; the one-argument constructor uses 0.
	 */
	public CommunicationTask(Listener listener, int taskId)
	{
		super();
		mListenerRef = new WeakReference<>(listener);
		mTaskId = taskId;
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		final Listener listener = mListenerRef.get();
		if (listener == null)
		{
			return new RequestResponse();
		}

		try
		{
			final POSTRequest request = listener.onCommunicationTaskPrepare(mTaskId);
			if (request == null)
			{
				return new RequestResponse();
			}

			request.finish();
			return new RequestResponse(request);
		}
		catch (IOException e)
		{
			Log.e(Logging.TAG, "Exception", e);
			return new RequestResponse(e.getMessage());
		}
	}

	@Override
	protected void onPostExecute(RequestResponse response)
	{
		final Listener listener = mListenerRef.get();
		if (listener != null)
		{
			listener.onCommunicationTaskResponse(mTaskId, response);
		}
	}

	@Override
	protected void onCancelled(RequestResponse response)
	{
		final Listener listener = mListenerRef.get();
		if (listener != null)
		{
			listener.onCommunicationTaskCancelled(mTaskId, response);
		}
	}
}
