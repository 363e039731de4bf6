/*
 * A number and password pair that is built from a JSON object or a Parcel and can be written back
 * to either form. The JSON form uses the keys "number" and "password". Both fields are set only in
 * the constructors and are only read afterward.
 */
package net.valnoria.mobilecabinet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiNumber implements Parcelable {
    private static final String KEY_NUMBER = "number";
    private static final String KEY_PASSWORD = "password";
    private String number;
    private String password;

    FreeWifiNumber(String number, String password) {
        this.number = number;
        this.password = password;
    }

    public FreeWifiNumber(JSONObject json) throws JSONException {
        // If either key is missing, JSONException is thrown and no object is created.
        this.number = json.getString(KEY_NUMBER);
        this.password = json.getString(KEY_PASSWORD);
    }

    private FreeWifiNumber(Parcel in) {
        // The fields are read in the order writeToParcel writes them, number then password.
        number = in.readString();
        password = in.readString();
    }

    public String getNumber() {
        return number;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Uses the same keys the JSON constructor reads, so FreeWifiProfile can save a list and
     * restore it. JSONObject.put with a null value removes that key, and reading such an entry
     * back then throws.
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_NUMBER, number);
        json.put(KEY_PASSWORD, password);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(password);
    }

    public static final Parcelable.Creator<FreeWifiNumber> CREATOR
            = new Parcelable.Creator<FreeWifiNumber>() {
        public FreeWifiNumber createFromParcel(Parcel in) {
            return new FreeWifiNumber(in);
        }

        public FreeWifiNumber[] newArray(int size) {
            return new FreeWifiNumber[size];
        }
    };
}
