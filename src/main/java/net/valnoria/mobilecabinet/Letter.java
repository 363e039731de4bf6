/*
 * Holds one message, built from JSON, from a Parcel or from plain values, and written back out to
 * JSON or a Parcel. Private and public letters differ only by a flag that the JSON output leaves
 * out. Natural ordering sorts letters newest first.
 */
package net.valnoria.mobilecabinet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Letter implements Parcelable, Comparable<Letter> {

    /**
     * Not written by toJSONObject, so it is restored from the constructor argument or from an
     * optional "private" key.
     */
    private boolean mPrivate;
    private final String mId;
    private String mTitle;
    private String mText;
    private long mTime;
    private boolean mUnread;

    public Letter(boolean privateMessage, String id, String title, String text, long time) {
        mPrivate = privateMessage;
        mId = id;
        mTitle = title;
        mText = text;
        mTime = time;
        // Letters built from plain values always start unread.
        mUnread = true;
    }

    // KEYS
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "description";
    private static final String KEY_TIME = "time";
    private static final String KEY_UNREAD = "unread";

    public Letter(JSONObject letter) throws JSONException {
        // A missing "private" key gives false, making the letter public.
        this(letter, letter.optBoolean("private"));
    }

    public Letter(JSONObject letter, boolean privateMessage) throws JSONException {
        mPrivate = privateMessage;
        // A missing or null id, title, description or time makes getString or getLong throw
        // JSONException.
        mId = letter.getString(KEY_ID);
        mTitle = letter.getString(KEY_TITLE);
        mText = letter.getString(KEY_TEXT);
        mTime = letter.getLong(KEY_TIME);
        // A stored letter with no "unread" key counts as unread.
        mUnread = letter.optBoolean(KEY_UNREAD, true);
    }

    private Letter(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other shifts every later field.
        mPrivate = in.readByte() != 0;
        mId = in.readString();
        mTitle = in.readString();
        mText = in.readString();
        mTime = in.readLong();
        mUnread = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(mPrivate ? (byte) 1 : 0);
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeString(mText);
        dest.writeLong(mTime);
        dest.writeByte(mUnread ? (byte) 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Letter> CREATOR = new Parcelable.Creator<Letter>() {
        @Override
        public Letter createFromParcel(Parcel in) {
            return new Letter(in);
        }

        @Override
        public Letter[] newArray(int size) {
            return new Letter[size];
        }
    };

    /**
     * Omits the private flag, so a letter read back through the one-argument constructor becomes
     * public unless the caller uses the two-argument form.
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(KEY_ID, mId);
        obj.put(KEY_TITLE, mTitle);
        obj.put(KEY_TEXT, mText);
        obj.put(KEY_TIME, mTime);
        obj.put(KEY_UNREAD, mUnread);
        return obj;
    }

    @Override
    public int compareTo(Letter other) {
        // Descending by time: a letter with time 200 compared with one at 100 returns -1, so it
        // sorts first.
        return other.mTime == mTime ? 0 : other.mTime > mTime ? 1 : -1;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public long getTime() {
        return mTime;
    }

    void setRead() {
        mUnread = false;
    }

    public boolean isUnread() {
        return mUnread;
    }
}
