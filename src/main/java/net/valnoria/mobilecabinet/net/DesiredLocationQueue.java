/*
 * Keeps desired-location points in a file-backed tape queue and uploads them in batches.
 * updateQueue throttles input: a point is accepted only if at least five minutes have passed since
 * the time recorded in shared preferences, and that time is then moved to the point's time.
 * sendData peeks up to 72 entries and sends them as one gzipped JSON part. It removes them only
 * after a successful response, and it also resets the recorded time to 0 so the next point is not
 * throttled. The three queue methods lock the same class monitor, so no two of them open the queue
 * file at once.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MACKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// сохранение координат желаемого местоположения в очереди.
// Отсылает на сервер сохранённые JSON-массивы
public class DesiredLocationQueue extends BaseQueue {

	private static final int MAX_PACKETS_TO_SEND = 72;

	/**
	 * Compared against millisecond times. With 1,000,000 stored, a point at 1,200,000 differs by
	 * 200,000 and is dropped, while one at 1,300,000 differs by 300,000 and is queued.
	 */
	private static final long MIN_NEW_DATA_INTERVAL = 5 * 60 * 1000; // 5 минут

	private static final String KEY_LAST_DATA_TIME = "last.data.time";

	/**
	 * Each call opens a new queue over desired.db in the app's files directory, and every caller
	 * closes it with try-with-resources.
	 */
	private static ObjectQueue<DesiredLocation> openQueue(
			final Context context) throws IOException {
		File file = context.getFileStreamPath("desired.db");
		QueueFile qf = new QueueFile.Builder(file).build();
		return ObjectQueue.create(qf, new DesiredLocation.Converter());
	}

	private static long readLastDataTime(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_DATA_TIME, 0);
	}

	private static void storeLastDataTime(Context context, long time) {
		SharedPreferences.Editor editor = 
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(KEY_LAST_DATA_TIME, time);
		editor.apply();
	}

	public boolean isEmpty(final Context context) {
		synchronized (DesiredLocationQueue.class) {
			try (ObjectQueue<DesiredLocation> queue = openQueue(context)) {
				return queue.isEmpty();
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			return true;
		}
	}

	/**
	 * static synchronized locks DesiredLocationQueue.class, the same monitor that isEmpty and
	 * sendData take explicitly.
	 */
	public static synchronized boolean updateQueue(Context context, DesiredLocation data) {
		final long lastDataTime = readLastDataTime(context);
		if (data.getTime() - lastDataTime < MIN_NEW_DATA_INTERVAL) {
			return false;
		}
		
		storeLastDataTime(context, data.getTime());
		
		try (ObjectQueue<DesiredLocation> queue = openQueue(context)) {
			queue.add(data);
			return true;
		} catch (IOException e) {
			Log.e(Logging.TAG, "IOException", e);
		}
		return false;
	}

	// отсылка данных на сервер
	public boolean sendData(final Context context) {
		synchronized (DesiredLocationQueue.class) {
			// Runs before MACKeeper.getMacAddress() is read into the payload, under the same lock.
			MACKeeper.obtainMacAddress(context);
			try (ObjectQueue<DesiredLocation> queue = openQueue(context)) {
				if (queue.isEmpty()) {
					return true;
				}
				final List<DesiredLocation> entries = queue.peek(MAX_PACKETS_TO_SEND);

				JSONArray message = new JSONArray();
				Iterator<DesiredLocation> entriesIterator = entries.iterator();
				while (entriesIterator.hasNext()) {
					DesiredLocation dl = entriesIterator.next();
					JSONObject obj = new JSONObject();
					obj.put("latitude", dl.getLatitude());
					obj.put("longitude", dl.getLongitude());
					// Milliseconds are divided by 1000 so the server receives whole seconds.
					obj.put("time", dl.getTime() / 1000);
					message.put(obj);
				}

				JSONObject json = new JSONObject();
				json.put("mac", MACKeeper.getMacAddress());
				json.put("list", message);
				String jsonString = json.toString();

				MultipartAPIRequest request = new MultipartAPIRequest("free-wifi/wish");
				final String token = CabinetState.getToken(context);
				if (token != null && !token.isEmpty()) {
					request.setBearerAuthorization(token);
				}
				request.addGZDataPart("data", jsonString);
				request.finish();

				RequestResponse response = new RequestResponse(request);
				if (response.isSuccess()) {
					// Removes exactly the peeked entries. On failure or an exception they stay
					// queued and are sent again on the next call.
					queue.remove(entries.size());
					// A zero time makes the next updateQueue call pass the interval check at once.
					storeLastDataTime(context, 0);
					return true;
				}
			} catch (IOException | JSONException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			return false;
		}
	}

}
