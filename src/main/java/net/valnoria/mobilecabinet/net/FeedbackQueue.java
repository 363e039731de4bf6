/*
 * Stores feedback reports in a file-backed tape queue and uploads them in batches of up to 72,
 * removing them only after the server answers with success. Unlike DesiredLocationQueue it applies
 * no rate limit. A record that fails to decode makes it clear the whole queue rather than retrying
 * the same batch.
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

public class FeedbackQueue extends BaseQueue {

	private static final int MAX_PACKETS_TO_SEND = 72;

	private synchronized static ObjectQueue<Feedback> openQueue(final Context context) throws IOException {
		File file = context.getFileStreamPath("feedback.db");
		QueueFile qf = new QueueFile.Builder(file).build();
		return ObjectQueue.create(qf, new Feedback.Converter());
	}

	public boolean isEmpty(final Context context) {
		synchronized (FeedbackQueue.class) {
			try (ObjectQueue<Feedback> queue = openQueue(context)) {
				return queue.isEmpty();
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			return true;
		}
	}

	public static synchronized boolean updateQueue(Context context, Feedback data) {
		try (ObjectQueue<Feedback> queue = openQueue(context)) {
			queue.add(data);
			return true;
		} catch (IOException e) {
			Log.e(Logging.TAG, "IOException", e);
		}
		return false;
	}

	// отсылка данных на сервер
	public boolean sendData(final Context context) {
		synchronized (FeedbackQueue.class) {
			try (ObjectQueue<Feedback> queue = openQueue(context)) {
				if (queue.isEmpty()) {
					return true;
				}

				final List<Feedback> entries = queue.peek(MAX_PACKETS_TO_SEND);

				String jsonString = Feedback.getJSONString(context, entries);
				// A null payload leaves the entries queued and reports failure.
				if (jsonString == null) {
					return false;
				}
			
				MultipartAPIRequest request = new MultipartAPIRequest("feedback");
				final String token = CabinetState.getToken(context);
				if (token != null && !token.isEmpty()) {
					request.setBearerAuthorization(token);
				}
				// The server receives this form field next to the gzipped JSON part.
				request.addFormField("version", "2");
				request.addGZDataPart("data", jsonString);
				request.finish();

				RequestResponse response = new RequestResponse(request);
				if (response.isSuccess()) {
					queue.remove(entries.size());
					return true;
				}
			} catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
				Log.e(Logging.TAG, "Exception", e);
				// проблемная строка в коллекции, сбросим всё
				try (ObjectQueue<Feedback> queue = openQueue(context)) { queue.clear(); } catch (IOException ex) {}
				return true;
			} catch (IOException e) {
				Log.e(Logging.TAG, "Exception", e);
			}
			return false;
		}
	}
}
