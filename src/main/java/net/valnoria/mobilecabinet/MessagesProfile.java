package net.valnoria.mobilecabinet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Letters kept in memory, newest first, and persisted in the "messages" preferences as
 * {"messages": [...]}: public letters under one key, each cabinet login's own letters under
 * "user." + login. The private flag is not stored; it follows from the key a letter is under.
 */
public final class MessagesProfile {
    private static final String PREFERENCES_MESSAGES = "messages";
    private static final String KEY_PUBLIC = "public";
    private static final String KEY_USER_PREFIX = "user.";
    private static final String KEY_MESSAGES = "messages";
    private final ArrayList<Letter> mLetters = new ArrayList<>();

    public void restorePublicProfile(Context context) {
        restore(context, KEY_PUBLIC, false);
    }

    /**
     * Nothing is read for a null or empty login.
     */
    public void restoreUserProfile(Context context, String login) {
        if (login == null || login.isEmpty()) {
            return;
        }
        restore(context, KEY_USER_PREFIX + login, true);
    }

    /**
     * Returns false when a letter with the same id is already held.
     */
    public boolean addMessage(Letter letter) {
        if (findMessage(letter.getId()) >= 0) {
            return false;
        }
        mLetters.add(letter);
        Collections.sort(mLetters);
        return true;
    }

    public void setMessageRead(String id) {
        int index = findMessage(id);
        if (index >= 0) {
            mLetters.get(index).setRead();
        }
    }

    /**
     * Returns how many letters remain.
     */
    public int deleteMessage(String id) {
        int index = findMessage(id);
        if (index >= 0) {
            mLetters.remove(index);
        }
        return mLetters.size();
    }

    /**
     * The live list, not a copy.
     */
    public ArrayList<Letter> getMessages() {
        return mLetters;
    }

    /**
     * Public letters replace the public store. Private ones replace the login's store, which is not
     * written for a null or empty login.
     */
    public void storeAll(Context context, String login) {
        boolean withUser = login != null && !login.isEmpty();
        try {
            JSONArray jsonPublic = new JSONArray();
            JSONArray jsonUser = new JSONArray();
            for (Letter letter : mLetters) {
                (letter.isPrivate() ? jsonUser : jsonPublic).put(letter.toJSONObject());
            }
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_MESSAGES, Context.MODE_PRIVATE).edit();
            editor.putString(KEY_PUBLIC, new JSONObject().put(KEY_MESSAGES, jsonPublic).toString());
            if (withUser) {
                editor.putString(KEY_USER_PREFIX + login,
                        new JSONObject().put(KEY_MESSAGES, jsonUser).toString());
            }
            editor.apply();
        } catch (JSONException e) {
            //nothing to do
        }
    }

    private int findMessage(String id) {
        for (int i = 0; i < mLetters.size(); ++i) {
            if (mLetters.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private void restore(Context context, String key, boolean privateMessages) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_MESSAGES, Context.MODE_PRIVATE);
        try {
            String serializedProfile = preferences.getString(key, null);
            if (serializedProfile != null) {
                JSONArray jsonLetters = new JSONObject(serializedProfile).getJSONArray(KEY_MESSAGES);
                for (int i = 0; i < jsonLetters.length(); ++i) {
                    addMessage(new Letter(jsonLetters.getJSONObject(i), privateMessages));
                }
            }
        } catch (ClassCastException | JSONException e) {
            // A stored value that is not a string or not valid JSON is deleted so it is not read
            // again. Letters parsed before the failure stay in the list.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
