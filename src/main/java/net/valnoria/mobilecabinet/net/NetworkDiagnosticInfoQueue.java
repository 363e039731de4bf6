/*
 * Persists network diagnostic samples in a tape2 file queue and uploads them in batches. Each
 * operation opens the file, works on it and closes it while holding the class lock, so adds,
 * emptiness checks and uploads never overlap. Samples leave the queue only after the server
 * reports success.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.util.Log;

import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.valnoria.mobilecabinet.Logging;

public class NetworkDiagnosticInfoQueue extends BaseQueue {
	/**
	 * Upper limit on the number of samples peeked and sent in one upload.
	 */
	private final static int MAX_PACKETS_TO_SEND = 72;
	
	/**
	 * Each call opens the queue file "netdiag.db" in the app's files directory again; callers close it.
	 */
	private synchronized static ObjectQueue<NetworkDiagnosticInfo> openQueue(Context context) throws IOException {
		File f = context.getFileStreamPath("netdiag.db");
		QueueFile rawQueue = new QueueFile.Builder(f).build();
		return ObjectQueue.create(rawQueue, new NetworkDiagnosticInfo.Converter());
	}

	@Override
	public boolean isEmpty(Context context) {
		synchronized (NetworkDiagnosticInfoQueue.class) {
			try (ObjectQueue<NetworkDiagnosticInfo> q = openQueue(context)) {
				return q.isEmpty();
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
				// A queue that cannot be opened is reported as empty.
				return true;
			}
		}
	}

	synchronized static boolean updateQueue(Context context, NetworkDiagnosticInfo info) {
		try (ObjectQueue<NetworkDiagnosticInfo> q = openQueue(context)) {
			q.add(info);
			return true;
		} catch (IOException e) {
			Log.e(Logging.TAG, "IOException", e);
			return false;
		}
	}

	@Override
	public boolean sendData(Context context) {
		synchronized (NetworkDiagnosticInfoQueue.class) {
			boolean res = false;

			try (ObjectQueue<NetworkDiagnosticInfo> q = openQueue(context)) {
				if (q.isEmpty()) {
					res = true;
				} else {
					// peek leaves the entries in place. They are removed below only after a
					// successful response, so a failed upload resends the same batch next time;
					// l.size() is used because fewer than the limit may be queued.
					final List<NetworkDiagnosticInfo> l = q.peek(MAX_PACKETS_TO_SEND);
					final String params = NetworkDiagnosticInfo.getJSONString(context, l);
					if (params != null) {
						// The request runs while the class lock is held, so updateQueue calls wait
						// until the upload finishes.
						final MultipartAPIRequest ar = new MultipartAPIRequest("callback/rate");
						String token = CabinetState.getToken(context);
						if (token != null && !token.isEmpty()) {
							ar.setBearerAuthorization(token);
						}
						ar.addGZDataPart("data", params);
						ar.finish();
						RequestResponse response = new RequestResponse(ar);
						if (response.isSuccess()) {
							q.remove(l.size());
							res = true;
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
				Log.e(Logging.TAG, "Exception", e);

				// Stored data is corrupted, drop it
				try (ObjectQueue<NetworkDiagnosticInfo> q = openQueue(context)) {
					q.clear();
				} catch (IOException ignored) {}

				res = true;
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
			}

			return res;
		}
	}
}
