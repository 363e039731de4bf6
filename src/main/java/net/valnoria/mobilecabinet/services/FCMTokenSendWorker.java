/*
 * Sends this device's Android ID and its stored FCM token to the server's device/token endpoint on
 * a new background thread, then reports the outcome to the worker callback. start reads both
 * values on the calling thread before the thread runs, and returns true once the thread is
 * launched.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.RequestResponse;

public class FCMTokenSendWorker implements Worker {

    private final WorkerCallback mListener;
    private final int mWorkerId;
    private Thread mThread;

    FCMTokenSendWorker(WorkerCallback listener, int id) {
        mListener = listener;
        mWorkerId = id;
    }

    @Override
    public boolean start(final Context context) {
        final String deviceId = Installation.androidId(context);
        final String fcmToken = MessagingService.getFcmToken(context);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    APIRequest request = new APIRequest("device/token");
                    request.addField("device_id=" + deviceId);
                    // The second field starts with '&' and the first does not, so these two calls
                    // must keep this order.
                    request.addField("&fcm_token=" + fcmToken);
                    request.finish();
                    success = new RequestResponse(request).isSuccess();
                }
                catch (IOException ex) {
                    Log.e(Logging.TAG, "Exception", ex);
                    success = false;
                }
                if (mListener != null) {
                    // The callback gets the negation of success, which is true when the reply was
                    // not a success or an IOException was thrown.
                    mListener.onWorkerJobFinished(mWorkerId, !success);
                }
            }
        });
        mThread.start();
        return true;
    }

    @Override
    public boolean cancel() {
        // mThread is null only if start was never called; cancel just interrupts the thread and
        // always reports true.
        if (null != mThread) {
            mThread.interrupt();
        }
        return true;
    }

    @Override
    public int getId() {
        return mWorkerId;
    }
}
