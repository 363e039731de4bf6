/*
 * Stores lists of access points from Wi-Fi scans in a file-backed queue and uploads them to the
 * server in batches. Every method opens the queue file, works on it and closes it while holding
 * the AccessPointQueue class lock, so appends from updateQueue never overlap an upload from
 * sendData. sendData reads the oldest entries without removing them and drops them only after a
 * successful response, so a failed upload leaves them for the next call.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.util.Log;

import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// очередь списков точек доступа из сканирований Wi-Fi, отсылаемых на сервер
public class AccessPointQueue extends BaseQueue {

	private static final int MAX_PACKETS_TO_SEND = 72;

	/**
	 * Callers must close the returned queue; each one here does so with try-with-resources.
	 */
	private synchronized static ObjectQueue<AccessPointList> openQueue(final Context context) throws IOException {
		File file = context.getFileStreamPath("apscan.db");
		QueueFile qf = new QueueFile.Builder(file).build();
		return ObjectQueue.create(qf, new AccessPointList.Converter());
	}

	public boolean isEmpty(final Context context) {
		synchronized (AccessPointQueue.class) {
			try (ObjectQueue<AccessPointList> queue = openQueue(context)) {
				return queue.isEmpty();
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			// A queue file that cannot be opened is reported as empty.
			return true;
		}
	}

	public static synchronized boolean updateQueue(Context context, AccessPointList data) {
		try (ObjectQueue<AccessPointList> queue = openQueue(context)) {
			queue.add(data);
			return true;
		} catch (IOException e) {
			Log.e(Logging.TAG, "IOException", e);
		}
		return false;
	}

	// отсылка данных на сервер
	public boolean sendData(final Context context) {
		synchronized (AccessPointQueue.class) {
			MACKeeper.obtainMacAddress(context);
			try (ObjectQueue<AccessPointList> queue = openQueue(context)) {
				if (queue.isEmpty()) {
					return true;
				}

				// Takes at most 72 of the oldest entries without removing them; with 100 queued,
				// 72 are sent now and 28 stay for a later call.
				final List<AccessPointList> entries = queue.peek(MAX_PACKETS_TO_SEND);

				JSONArray list = new JSONArray();
				for (AccessPointList apList : entries) {
					list.put(apList.toJSONObject());
				}
				JSONObject json = new JSONObject();
				json.put("version", BuildConfig.VERSION_NAME);
				json.put("mac", MACKeeper.getMacAddress());
				json.put("install_id", Installation.id(context));
				json.put("device_id", Installation.androidId(context));
				json.put("list", list);

				MultipartAPIRequest request = new MultipartAPIRequest("device/apscan");
				final String token = CabinetState.getToken(context);
				// Bearer authorization is added only for a non-empty token; otherwise the upload
				// goes without it.
				if (token != null && !token.isEmpty()) {
					request.setBearerAuthorization(token);
				}
				request.addGZDataPart("data", json.toString());
				request.finish();

				RequestResponse response = new RequestResponse(request);
				if (response.isSuccess()) {
					// Removes from the head exactly as many entries as were peeked, which are the
					// ones just sent.
					queue.remove(entries.size());
					return true;
				}
			} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
				Log.e(Logging.TAG, "Exception", e);
				// проблемная запись в очереди, сбросим всё
				try (ObjectQueue<AccessPointList> queue = openQueue(context)) { queue.clear(); } catch (IOException ex) {}
				return true;
			} catch (IOException | JSONException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			// I/O or JSON errors and an unsuccessful response return false with the queue
			// unchanged.
			return false;
		}
	}
}
