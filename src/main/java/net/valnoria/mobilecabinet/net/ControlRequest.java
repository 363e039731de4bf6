/*
 * Fetches control information from the server on a background thread and passes it to a listener
 * on the main thread. startRequest stores the optional cabinet token and starts the task, which an
 * AsyncTask allows only once per instance. doInBackground posts the app version code and the MAC
 * address to the "version" endpoint. onPostExecute parses the reply into a ControlInfo and reports
 * either success or an error message. The listener is held weakly, so no callback is made once it
 * has been collected.
 */
package net.valnoria.mobilecabinet.net;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;

import org.json.JSONException;
import org.json.JSONObject;

/** Control information request */
public class ControlRequest extends AsyncTask<Void, Void, RequestResponse>
{
	public interface Listener
	{
		void onControlRequestCancelled();

		void onControlRequestError(String error);

		void onControlRequestSuccess(ControlInfo controlInfo);
	}

	private final WeakReference<Listener> mListenerRef;

	private String mCabinetToken;

	public ControlRequest(@NonNull Listener listener)
	{
		super();
		mListenerRef = new WeakReference<>(listener);
	}

	public void startRequest(String cabinetToken)
	{
		mCabinetToken = cabinetToken;
		execute();
	}

	@Override
	protected RequestResponse doInBackground(Void... params)
	{
		try
		{
			final APIRequest request = new APIRequest("version");

			// Authorization
			if (mCabinetToken != null && !mCabinetToken.isEmpty())
			{
				request.setBearerAuthorization(mCabinetToken);
			}

			// Post data
			request.addField("versionCode=")
					.addField(String.valueOf(BuildConfig.VERSION_CODE))
					.addField("&mac=")
					.addField(MACKeeper.getMacAddress());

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
	protected void onPostExecute(@NonNull RequestResponse result)
	{
		final Listener listener = mListenerRef.get();
		if (listener == null)
		{
			return;
		}

		// Network and HTTP failures reach the listener as the error message of the response.
		if (!result.isSuccess())
		{
			// Communicate failure
			listener.onControlRequestError(result.getErrorMessage());
			return;
		}

		try
		{
			final JSONObject response = result.getJsonObject();

			// Create a control info from the response
			final ControlInfo controlInfo = new ControlInfo(response);

			listener.onControlRequestSuccess(controlInfo);
		}
		catch (JSONException e)
		{
			listener.onControlRequestError(e.getMessage());
		}
	}

	@Override
	protected void onCancelled(RequestResponse result)
	{
		final Listener listener = mListenerRef.get();
		if (listener != null)
		{
			listener.onControlRequestCancelled();
		}
	}
}
