package net.valnoria.mobilecabinet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

/**
 * Posts and cancels two kinds of notification, free-wifi status and new messages, each under a
 * fixed id so a new post replaces the previous one of its kind. Every post goes through notify,
 * which builds the tap intent for the target activity. It then picks a channel by id, creates that
 * channel on Android O and later, and posts. Callers only choose the kind, the counter or the
 * error text.
 */
public class Notification {

	/**
	 * These ids are both the notification ids and the channel selector in notify.
	 */
	private static final int NF_ID_FREEWIFI = 1;
	private static final int NF_ID_MESSAGES = 2;

	/**
	 * Bit flag for notify's credential argument; when set, the tap intent carries a
	 * "credential_required" extra.
	 */
	private static final int NF_CREDENTIALS = 1;

    static void cancelFreeWifiNotification(Context context) {
		cancel(context, NF_ID_FREEWIFI);
	}

    static void cancelMessagesNotification(Context context) {
		NotificationManager nm =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
			nm.cancel(NF_ID_MESSAGES);
	}

    static void notifyFreeWifi(Context context, String error) {
		Resources res = context.getResources();
        String title;
        String text;
		// A non-null error shows the error title with the error itself as the body; null shows the
		// success texts.
		if (null != error) { // error
            title = res.getString(R.string.notif_error1_title);
			text = error;
		} else { // success
            title = res.getString(R.string.notif_connect_title);
			text = res.getString(R.string.notif_connect_text);
		}
		// Only wifi notifications pass the credential flag.
		notify(context, NF_ID_FREEWIFI, NF_CREDENTIALS, MainActivity.class, title, text);
	}

    public static void notifyFreeWifi(Context context) {
		notifyFreeWifi(context, null);
	}

    static void notifyNewMessages(Context context, int counter, String title, String text) {
		// A counter of 1 keeps the caller's title; any other count, e.g. 3, replaces it with the
		// plural title formatted with 3, while the text is kept.
		if (1 != counter)
            title = context.getResources().getString(R.string.notif_newmsgs_title, counter);
		notify(context, NF_ID_MESSAGES, 0, MessagesActivity.class, title, text);
	}

    static void updateMessagesNotification(Context context, int counter) {
        // Zero unread clears the notification instead of posting an empty one.
        if (0 == counter) {
			cancel(context, NF_ID_MESSAGES);
		} else {
            Resources res = context.getResources();
            String title = 1 == counter ? res.getString(R.string.notif_newmsg_title)
                    : res.getString(R.string.notif_newmsgs_title, counter);
			// Text is null, so only the title with the count is shown.
			notify(context, NF_ID_MESSAGES, 0, MessagesActivity.class, title, null);
		}
	}

	private static void cancel(Context context, int id) {
        NotificationManager nm =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
			nm.cancel(id);
	}

    private static void notify(Context context, int id, int credential,
                               Class<?> activityClass, CharSequence title, CharSequence text) {
        final Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, activityClass);
		// SINGLE_TOP reuses the target activity if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (0 != (credential & NF_CREDENTIALS))
			intent.putExtra("credential_required", 0);
        // Request code 0 with FLAG_UPDATE_CURRENT: a later intent to the same activity replaces
        // the extras of the earlier pending intent rather than creating a new one.
        PendingIntent pending = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final int idResChannel;
        final int idResChannelName;
        final int idResChannelDescription;

        // Any id other than the wifi one, including messages, uses the messages channel.
        if (NF_ID_FREEWIFI == id) {
            idResChannel = R.string.info_channel_id;
            idResChannelName = R.string.info_channel_name;
            idResChannelDescription = R.string.info_channel_description;
        } else {
            idResChannel = R.string.messages_channel_id;
            idResChannelName = R.string.messages_channel_name;
            idResChannelDescription = R.string.messages_channel_description;
        }
        String channelId = appContext.getString(idResChannel);
        // Channels exist only from Android O; recreating an existing channel just refreshes its
        // name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    appContext.getString(idResChannelName), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(appContext.getString(idResChannelDescription));
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            if (null != nm)
                nm.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pending)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);
		if (null != title)
			builder.setContentTitle(title);
		if (null != text)
			builder.setContentText(text);
        if (null != nm)
			nm.notify(id, builder.build());
	}

}
