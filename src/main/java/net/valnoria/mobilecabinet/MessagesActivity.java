/*
 * Shows the logged-in user's letters in a list fragment and keeps that list current. Each onResume
 * rebuilds a MessagesProfile from the public and user stores and hands its messages to the
 * fragment. The same reload runs whenever a local broadcast with the new-messages action arrives
 * while resumed. Reading or deleting a letter changes that profile and stores it again under the
 * login read in onCreate.
 */
package net.valnoria.mobilecabinet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.valnoria.mobilecabinet.fragments.LetterDialogFragment;
import net.valnoria.mobilecabinet.fragments.LetterListFragment;
import net.valnoria.mobilecabinet.net.CabinetState;

public class MessagesActivity extends AppCompatActivity implements LetterListFragment.OnListFragmentInteractionListener {

    /**
     * The receiver listens for this only between onResume and onPause.
     */
    private static final String ACTION_NEW_MESSAGES = "net.valnoria.mobilecabinet.messages";

    /**
     * Replaced by each reload; null until the first onResume, so the list callbacks rely on it
     * having run.
     */
    private MessagesProfile mMessagesProfile;
    private LetterListFragment mLetterListFragment;
    private String mCabinetLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        // The user is now looking at the messages, so the pending new-messages notification is
        // dismissed.
        net.valnoria.mobilecabinet.Notification.cancelMessagesNotification(this);

        mCabinetLogin = CabinetState.getLogin(this);

        mLetterListFragment = LetterListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mLetterListFragment, "letter-list-frag").commit();
        // Set before any interaction, so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload comes before registering, so messages stored while paused are shown even
        // though their broadcasts were missed.
        updateMessages();

        IntentFilter intentFilter = new IntentFilter(ACTION_NEW_MESSAGES);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // With no parent declared, Up does nothing but the event is still consumed.
                if (upIntent != null) {
                    // CLEAR_TOP brings back an existing parent instance instead of stacking a new
                    // one.
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLetterSelected(Letter letter) {
        // Already-read letters skip the store write.
        if (letter.isUnread()) {
            mMessagesProfile.setMessageRead(letter.getId());
            mMessagesProfile.storeAll(this, mCabinetLogin);
        }
        LetterDialogFragment.newInstance(letter).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onLetterDelete(String letterId) {
        // The list is updated before storage so the row disappears even if saving is slow.
        mLetterListFragment.notifyLetterDeleted(letterId);
        // deleteMessage returns how many letters remain; zero closes the screen.
        int size = mMessagesProfile.deleteMessage(letterId);
        mMessagesProfile.storeAll(this, mCabinetLogin);
        if (size == 0) // all messages deleted, leave the screen
            finish();
    }

    private void updateMessages() {
        // A fresh profile each time, so unsaved state from the previous load is dropped.
        mMessagesProfile = new MessagesProfile();
        mMessagesProfile.restorePublicProfile(this);
        mMessagesProfile.restoreUserProfile(this, mCabinetLogin);
        mLetterListFragment.updateMessages(mMessagesProfile.getMessages());
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_NEW_MESSAGES.equals(intent.getAction())) {
                updateMessages();
            }
        }
    };
}
