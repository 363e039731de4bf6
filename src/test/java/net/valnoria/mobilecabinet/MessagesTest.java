/*
 * Tests how push letters are received, stored per login, notified, listed on the messages screen,
 * marked read and deleted, and how the FCM token and letters fetched from the server reach
 * storage. Letters enter through MessagingService.onMessageReceived with a hand-built
 * RemoteMessage, or through the replacement ApiServer at start, and are then checked in
 * MessagesProfile storage, the shadow NotificationManager and the MessagesActivity list. The
 * helpers read storage the way the app does and lay out the RecyclerView so its rows exist.
 * Storage seen through stored lists the newest letter first.
 */
package net.valnoria.mobilecabinet;

import static net.valnoria.mobilecabinet.AppSteps.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.valnoria.mobilecabinet.services.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Push letters, the messages screen, the FCM token, letters fetched at start. */
public class MessagesTest extends AppTestCase {

    /**
     * Job id of the FCM token upload, run through runJob, and id of the letters notification.
     */
    private static final int JOB_SEND_FCM_TOKEN = 3;
    private static final int NOTIFICATION_MESSAGES = 2;

    /** A letter as FCM hands it over: a notification part plus the msg.* data. */
    private static void push(String id, String title, String body, String user, long sentMillis) {
        // The bundle uses the keys RemoteMessage reads: the gcm.n part forms a notification and
        // the msg part carries the letter itself.
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", title);
        b.putString("gcm.n.body", "Откройте приложение");
        b.putString("msg.id", id);
        b.putString("msg.title", title);
        b.putString("msg.body", body);
        // Without msg.user the letter is public and lands in the store read by stored(""); with
        // it, only that login's store holds it.
        if (user != null) {
            b.putString("msg.user", user);
        }
        // Sent time is in milliseconds, while the stored letter keeps seconds.
        b.putLong("google.sent_time", sentMillis);
        // A new service is built for each letter, and idle runs the work it posts.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle();
    }

    /**
     * Reads the public profile and then the login's own profile, so a login's list also holds
     * public letters; in privateLettersStayInTheirLoginsStore anna sees 2 letters and boris 1.
     */
    private static List<Letter> stored(String login) {
        MessagesProfile profile = new MessagesProfile();
        profile.restorePublicProfile(getContext());
        profile.restoreUserProfile(getContext(), login);
        return new ArrayList<>(profile.getMessages());
    }

    /** The messages screen, opened from the main screen's menu. */
    private ActivityController<MessagesActivity> openMessages(MainActivity main) {
        // The menu click only records the intent, so the activity is built from it and idled until
        // its list is filled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_messages));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class, intent).setup();
        idle();
        return messages;
    }

    private static RecyclerView list(MessagesActivity messages) {
        // The list is the first child the fragment places in fragment_container.
        RecyclerView list = (RecyclerView) ((ViewGroup) messages.findViewById(R.id.fragment_container)).getChildAt(0);
        // 1 << 30 is MeasureSpec.EXACTLY; measuring and laying out at 1080 by 1920 makes the
        // RecyclerView bind rows, without which findViewHolderForAdapterPosition returns null.
        list.measure(1080 | 1 << 30, 1920 | 1 << 30);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title))
                .getText().toString();
    }

    @Test
    public void pushLetterIsStoredNotifiedAndListed() {
        MainActivity main = startApp();
        // Sent at 1_700_000_123_456 ms, this letter is stored with time 1_700_000_123 s, the last
        // 456 ms dropped.
        push("4101", "Плановые работы", "<b>Ночью</b> сеть отключат", null, 1_700_000_123_456L);

        List<Letter> letters = stored("");
        assertEquals(1, letters.size());
        assertEquals("Плановые работы", letters.get(0).getTitle());
        assertEquals(1_700_000_123L, letters.get(0).getTime());
        assertTrue(letters.get(0).isUnread());
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(NOTIFICATION_MESSAGES);
        assertNotNull(n);
        assertEquals("Плановые работы", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());

        RecyclerView list = list(openMessages(main).get());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Плановые работы", title(list, 0));
    }

    @Test
    public void messagesScreenReadsAndDeletesLetters() {
        MessagesProfile seed = new MessagesProfile();
        // Letters are written straight to the public store before start; Новое is added second yet
        // is listed first because it is newer.
        seed.addMessage(new Letter(false, "old", "Старое", "текст", 1_600_000_000L));
        seed.addMessage(new Letter(false, "new", "Новое", "<a href=\"https://example.org\">ссылка</a>", 1_700_000_000L));
        seed.storeAll(getContext(), "");
        MessagesActivity messages = openMessages(startApp()).get();
        RecyclerView list = list(messages);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Новое", title(list, 0));

        // Clicking the row opens the letter in the dialog tagged dialog and marks it read; in
        // storage it is index 0, newest first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) messages.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Новое", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        List<Letter> letters = stored("");
        assertFalse(letters.get(0).isUnread());
        assertTrue(letters.get(1).isUnread());

        // Deleting from the dialog leaves one letter, so the screen stays open.
        dialog.getView().findViewById(R.id.button_delete).performClick();
        idle();
        list = list(messages);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Старое", title(list, 0));
        assertEquals(1, stored("").size());
        assertFalse(messages.isFinishing());

        // Deleting the last letter from its row finishes the screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_delete).performClick();
        idle();
        assertEquals(0, stored("").size());
        assertTrue(messages.isFinishing());
    }

    @Test
    public void newTokenReachesDeviceToken() {
        // A random token keeps a value left by an earlier test from passing the check.
        String token = "fcm:" + UUID.randomUUID();
        Robolectric.buildService(MessagingService.class).create().get().onNewToken(token);
        idle();
        // runJob returns the finished job's outcome; no reschedule means the upload succeeded at
        // the first try.
        assertFalse(runJob(JOB_SEND_FCM_TOKEN).getIsRescheduleNeeded());
        assertEquals(token, sApi.fcmToken(mDeviceId));
    }

    @Test
    public void lettersFetchedAtStartAreStored() {
        // A login unique to this device id keeps accounts and letters apart from other tests.
        String login = "m4-" + mDeviceId;
        sApi.addAccount(login, "secret", "4" + mDeviceId.hashCode(), 100, "руб.", "Домашний", 0);
        // One public letter, one for this login and one for another login that must appear in
        // neither store.
        sApi.addLetter(mDeviceId, null, "Новый тариф", "<p>С первого числа</p>");
        sApi.addLetter(mDeviceId, login, "Ваш счёт", "<p>Платёж получен</p>");
        sApi.addLetter(mDeviceId, "someone-else", "Чужое", "<p>Не для вас</p>");
        startApp();
        // Letters are fetched asynchronously after start, so the test polls storage.
        await("public letter", () -> stored("").size() == 1);
        assertEquals("Новый тариф", stored("").get(0).getTitle());
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NOTIFICATION_MESSAGES));
        connectWifi("HomeNet");
        // Logging in on the running screen saves the login that the next start uses to fetch
        // private letters.
        AppSteps.logIn(mController.get(), login, "secret");
        mController.close();

        // The user deleted the public letter: it does not come back. The next start fetches the
        // logged-in user's own letter.
        new MessagesProfile().storeAll(getContext(), "");
        startApp();
        // Exactly one letter shows that the deleted public letter was not fetched again and the
        // other login's letter was not stored.
        await("private letter", () -> stored(login).size() == 1);
        assertEquals("Ваш счёт", stored(login).get(0).getTitle());
        assertTrue(stored(login).get(0).isPrivate());
    }

    @Test
    public void repeatedLetterIdIsStoredOnce() {
        startApp();
        push("77", "Первое", "текст", null, 1_700_000_000_000L);
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NOTIFICATION_MESSAGES));
        // Clearing notifications lets the final size of 0 prove that the repeated id posted none.
        nm.cancelAll();
        push("77", "Повтор", "текст", null, 1_700_000_100_000L);
        assertEquals(1, stored("").size());
        assertEquals("Первое", stored("").get(0).getTitle());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void privateLettersStayInTheirLoginsStore() {
        String anna = "anna-" + mDeviceId;
        // No screen is started: pushes are handled by the service alone.
        push("p1", "Для Анны", "личное", anna, 1_700_000_000_000L);
        push("g1", "Для всех", "общее", null, 1_700_000_100_000L);
        List<Letter> annas = stored(anna);
        assertEquals(2, annas.size());
        // Index 1 is the private letter because it is older; the list runs newest first.
        assertTrue(annas.get(1).isPrivate());
        assertFalse(annas.get(0).isPrivate());
        assertEquals(1, stored("boris-" + mDeviceId).size());

        // The screen shows the private letter only to its login.
        RecyclerView list = list(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        assertEquals(1, list.getAdapter().getItemCount());
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("cabinetLogin", anna).commit();
        list = list(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
