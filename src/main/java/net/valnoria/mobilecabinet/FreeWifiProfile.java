/*
 * Keeps the in-memory list of free Wi-Fi numbers and mirrors it into private SharedPreferences,
 * keyed by session id, as a JSON object holding a "numbers" array. updateFreeWifiNumbers replaces
 * the list and saves it. restoreUserProfile clears the list, reloads it for a session, and removes
 * a stored entry it cannot parse. A null or empty session id skips the stored copy both when
 * saving and when restoring.
 */
package net.valnoria.mobilecabinet;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FreeWifiProfile {
    private static final String PREFERENCES_FREEWIFI = "freewifi";
    private static final String KEY_NUMBERS = "numbers";
    private ArrayList<FreeWifiNumber> mFreeWifiNumbers = new ArrayList<>();

    void resetProfile() {
        mFreeWifiNumbers.clear();
    }

    /**
     * Returns the live list, so changes the caller makes show up in this profile and in later
     * saves.
     */
    ArrayList<FreeWifiNumber> getFreeWifiNumbers() {
        return mFreeWifiNumbers;
    }

    void updateFreeWifiNumbers(Context context, String sessionId, ArrayList<FreeWifiNumber> numbers) {
        if (numbers == null) {
            // A null list clears the current one, and the empty list is still saved below.
            mFreeWifiNumbers.clear();
        } else {
            // The caller's list is kept by reference, not copied.
            mFreeWifiNumbers = numbers;
        }
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }
        try {
            JSONArray jsonNumbers = new JSONArray();
            for (FreeWifiNumber number : mFreeWifiNumbers) {
                jsonNumbers.put(number.toJSONObject());
            }
            JSONObject jsonProfile = new JSONObject();
            jsonProfile.put(KEY_NUMBERS, jsonNumbers);
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFERENCES_FREEWIFI, Context.MODE_PRIVATE).edit();
            // Each session id is its own key, so profiles for several sessions can be stored side
            // by side. apply writes in the background.
            editor.putString(sessionId, jsonProfile.toString());
            editor.apply();
        } catch (JSONException e) {
            //nothing to do
        }
    }

    void restoreUserProfile(Context context, String sessionId) {
        // Clearing first means a missing or bad entry leaves an empty list.
        resetProfile();
        if (sessionId == null || sessionId.isEmpty()) {
            return;
        }
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_FREEWIFI, Context.MODE_PRIVATE);
        try {
            String serializedProfile = preferences.getString(sessionId, null);
            if (serializedProfile != null) {
                JSONObject jsonProfile = new JSONObject(serializedProfile);
                JSONArray jsonNumbers = jsonProfile.getJSONArray(KEY_NUMBERS);
                for (int i = 0; i < jsonNumbers.length(); ++i) {
                    mFreeWifiNumbers.add(new FreeWifiNumber(jsonNumbers.getJSONObject(i)));
                }
            }
        } catch (ClassCastException | JSONException e) {
            // A value that is not a string, or that does not parse, is removed from storage.
            // Numbers already added before the failure stay in the list.
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(sessionId);
            editor.apply();
        }
    }
}
