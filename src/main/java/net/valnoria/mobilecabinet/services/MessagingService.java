/*
 * Handles Firebase Cloud Messaging events. A data payload with a commands entry is parsed as a
 * JSON array of commands, of which only stats is acted on. Otherwise a message with a notification
 * part and a non-empty msg.id is stored as a Letter in the public or user message profile and
 * announced by local broadcast. New tokens are saved in default shared preferences, then sent to
 * the server by a local broadcast before API 21 or by a scheduled job from API 21 on.
 */
package net.valnoria.mobilecabinet.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.valnoria.mobilecabinet.Letter;
import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.MessagesProfile;

import org.json.JSONArray;
import org.json.JSONException;

public class MessagingService extends FirebaseMessagingService {

    private static final String KEY_FCM_TOKEN = "fcm-token";

    /**
     * Returns null until onNewToken has stored a token.
     */
    public static String getFcmToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String commands = data.get("commands");
        // A message carrying commands is never stored as a letter, even if it also has a
        // notification part.
        if (commands != null) {
            processCommands(commands);
            return;
        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            return;
        }
        String msgId = data.get("msg.id");
        if ((msgId == null) || msgId.isEmpty()) {
            return;
        }
        String title = data.get("msg.title");
        // Title and body each prefer the data field, then the notification text, then an empty
        // string, so the Letter never gets null text.
        if (title == null) {
            title = notification.getTitle();
            if (title == null) {
                title = "";
            }
        }
        String body = data.get("msg.body");
        if (body == null) {
            body = notification.getBody();
            if (body == null) {
                body = "";
            }
        }
        String user = data.get("msg.user");
        // The letter is flagged as a user message only for a non-empty msg.user; the sent time
        // goes from milliseconds to whole seconds, so 12345 ms becomes 12.
        Letter letter = new Letter((user != null) && !user.isEmpty(), msgId, title, body,
                remoteMessage.getSentTime() / 1000L);
        // Both the public profile and the profile for user are loaded before the add; only when
        // addMessage returns true is anything stored or broadcast.
        MessagesProfile messages = new MessagesProfile();
        messages.restorePublicProfile(this);
        messages.restoreUserProfile(this, user);
        if (messages.addMessage(letter)) {
            messages.storeAll(this, user);
            Intent broadcastIntent = new Intent(ServiceMessages.MSG_NEW_MESSAGES);
            broadcastIntent.putExtra(ServiceMessages.KEY_PUSH_NOTIFICATION, true);
            // The broadcast always describes exactly one message, under the _1 title and body
            // keys.
            broadcastIntent.putExtra(ServiceMessages.KEY_MESSAGES_NUMBER, 1);
            broadcastIntent.putExtra(ServiceMessages.KEY_MESSAGE_USER, user);
            broadcastIntent.putExtra(ServiceMessages.KEY_MESSAGE_TITLE_1, title);
            broadcastIntent.putExtra(ServiceMessages.KEY_MESSAGE_BODY_1, body);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_FCM_TOKEN, token);
        // apply() updates the in-memory preferences at once, so a send job that reads getFcmToken
        // sees the new token even before the disk write ends.
        editor.apply();

        // Send it to the server.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // API < 21
            Intent intent = new Intent(ServiceMessages.MSG_NEW_FCM_TOKEN);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else {
            // API >= 21
            WorkerJobService.scheduleFCMTokenSendJob(this);
        }
    }

    @Override
    public void onDeletedMessages() {
        // Not implemented.
    }

    /**
     * Each array element must be an object with a string name; a JSONException at any element is
     * logged and stops the remaining commands. A stats command passes true to
     * scheduleStatsSendJob.
     */
    private void processCommands(String commands) {
        try {
            JSONArray array = new JSONArray(commands);
            for (int i = 0; i < array.length(); ++i) {
                String command = array.getJSONObject(i).getString("name");
                if ("stats".equals(command)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // API < 21
                        Intent intent = new Intent(ServiceMessages.MSG_FORCE_SEND_STATS);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    else {
                        // API >= 21
                        WorkerJobService.scheduleStatsSendJob(this, true);
                    }
                }
            }
        }
        catch (JSONException ex) {
            Log.e(Logging.TAG, "Exception", ex);
        }
    }

}
