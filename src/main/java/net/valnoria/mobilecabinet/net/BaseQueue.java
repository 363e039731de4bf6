package net.valnoria.mobilecabinet.net;

import android.content.Context;

/**
 * Queue of items to be sent to a server.
 */
public abstract class BaseQueue {
    /**
     * Write items from queue to a server (one by one until list is empty).
     * Be careful: both queue persistence and communication with server are made
     * in this single method, therefore we can get blocked.
     * So you should run sendData() in separate thread or create local copy of queue
     * object and free class instance for future use of calling thread as soon as possible.
     * @param context Used for accessing the application's current persistence.
     * @return True if success, false otherwise.
     */
    public abstract boolean sendData(final Context context);

    /**
     * Is the queue empty?
     * @param context Used for accessing the application's current persistence.
     * @return True if queue doesn't contain any information.
     */
    public abstract boolean isEmpty(final Context context);
}
