/*
 * Buffers network test results in a file-backed tape2 queue and uploads them in batches.
 * updateQueue appends one record. sendData peeks up to MAX_PACKETS_TO_SEND records, posts them as
 * gzipped JSON, and removes them only after the server reports success. Each call opens the file
 * through openQueue and closes it when done. All three methods hold the NetworkTestInfoQueue class
 * monitor, the static synchronized ones included, so an append cannot interleave with a send.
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

public class NetworkTestInfoQueue extends BaseQueue {

    /**
     * Upper bound on records per upload; a longer queue is drained over several sendData calls.
     */
    private static final int MAX_PACKETS_TO_SEND = 72;

    /**
     * Opens the queue file again on every call; every public method goes through here and closes
     * it when done.
     */
    private static synchronized ObjectQueue<NetworkTestInfo> openQueue(Context context)
            throws IOException {
        File ptFile = context.getFileStreamPath("nettest.db");
        return ObjectQueue.create(new QueueFile.Builder(ptFile).build(),
                new NetworkTestInfo.Converter());
    }

    @Override
    public boolean isEmpty(Context context) {
        synchronized (NetworkTestInfoQueue.class) {
            try (ObjectQueue<NetworkTestInfo> queue = openQueue(context)) {
                return queue.isEmpty();
            } catch (IOException e) {
                Log.e(Logging.TAG, "Exception", e);
            }
            // An unreadable queue file is reported as empty.
            return true;
        }
    }

    public synchronized static boolean updateQueue(Context context, NetworkTestInfo packetData) {
        try (ObjectQueue<NetworkTestInfo> queue = openQueue(context)) {
            queue.add(packetData);
            return true;
        } catch (IOException e) {
            Log.e(Logging.TAG, "IOException", e);
        }
        return false;
    }

    @Override
    public boolean sendData(Context context) {
        synchronized (NetworkTestInfoQueue.class) {
            try (ObjectQueue<NetworkTestInfo> queue = openQueue(context)) {
                if (queue.isEmpty()) {
                    return true;
                }

                String jsonString;
                // peek does not remove, so if the upload fails or throws, the same records stay at
                // the head for the next attempt.
                List<NetworkTestInfo> packetInfo = queue.peek(MAX_PACKETS_TO_SEND);

                jsonString = NetworkTestInfo.getJSONString(context, packetInfo);
                if (jsonString == null) {
                    return false;
                }

                MultipartAPIRequest multipartRequest = new MultipartAPIRequest("device/nettest");
                final String token = CabinetState.getToken(context);
                if (token != null && !token.isEmpty()) {
                    multipartRequest.setBearerAuthorization(token);
                }
                multipartRequest.addGZDataPart("data", jsonString);
                multipartRequest.finish();
                if (new RequestResponse(multipartRequest).isSuccess()) {
                    // Removes exactly as many records as were peeked, which are still the head
                    // because updateQueue waits on the same lock.
                    queue.remove(packetInfo.size());
                    return true;
                }
            } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
                Log.e(Logging.TAG, "Exception", e);
                try (ObjectQueue<NetworkTestInfo> queue = openQueue(context)) {
                    queue.clear();
                } catch (IOException ignored) {
                }
                return true;
            } catch (IOException e) {
                Log.e(Logging.TAG, "Exception", e);
            }

            return false;
        }
    }

}
