/*
 * Holds the deferral services and the offer flag parsed from a JSON object, and moves them between
 * components as a Parcelable. The JSON constructor needs a non-empty "defers" array and an "offer"
 * boolean, and builds one Service per array element. The parcel constructor reads the array and
 * then the flag, in the order writeToParcel writes them. getService returns null for an index out
 * of range, which DeferButton.adjust turns into a disabled button.
 */
package net.valnoria.mobilecabinet;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeferralInfo implements Parcelable {
    /**
     * One deferral option: whether it is active, its price, two hour counts and the next_use
     * seconds. Each of these JSON keys must be present and readable, or the constructor throws.
     */
    public static class Service implements Parcelable {
        public boolean isActive;
        public float price;
        public int hours;
        public int hoursOld;
        public int nextUseSecs;

        Service(JSONObject service) throws JSONException {
            // An integer "active" value is true when it is not 0. A value that is not an integer is
            // read with getBoolean, and anything it cannot read throws.
            try {
                isActive = service.getInt("active") != 0;
            } catch (JSONException e) {
                isActive = service.getBoolean("active");
            }
            price = (float) service.getDouble("price");
            hours = service.getInt("hours");
            hoursOld = service.getInt("hours_old");
            nextUseSecs = service.getInt("next_use");
        }

        /**
         * The fields are read in exactly the order writeToParcel writes them. Changing one order
         * without the other corrupts every field after the change.
         */
        private Service(Parcel in) {
            isActive = in.readByte() != 0;
            price = in.readFloat();
            hours = in.readInt();
            hoursOld = in.readInt();
            nextUseSecs = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as a single byte, 1 or 0.
            dest.writeByte((byte) (isActive ? 1 : 0));
            dest.writeFloat(price);
            dest.writeInt(hours);
            dest.writeInt(hoursOld);
            dest.writeInt(nextUseSecs);
        }

        public static final Parcelable.Creator<Service> CREATOR
                = new Parcelable.Creator<Service>() {
            public Service createFromParcel(Parcel in) {
                return new Service(in);
            }

            public Service[] newArray(int size) {
                return new Service[size];
            }
        };
    }

    public static final Parcelable.Creator<DeferralInfo> CREATOR
            = new Parcelable.Creator<DeferralInfo>() {
        @Override
        public DeferralInfo createFromParcel(Parcel in) {
            return new DeferralInfo(in);
        }

        @Override
        public DeferralInfo[] newArray(int size) {
            return new DeferralInfo[size];
        }
    };

    /**
     * This shared zero-length array lets an instance built by the package-private constructor
     * answer getService with null, instead of failing on a null array.
     */
    private static final Service[] EMPTY_ARRAY = new Service[] {};
    private boolean mIsOffer;
    private Service[] mServices;

    DeferralInfo() {
        mServices = EMPTY_ARRAY;
    }

    public DeferralInfo(JSONObject parsedInfo) throws JSONException {
        JSONArray deferInfoJsArray = parsedInfo.getJSONArray("defers");
        // Rejecting an empty list ensures every JSON-built instance has a service at index 0.
        if (deferInfoJsArray.length() == 0) {
            throw new JSONException("Bad deferral info: empty list of services!");
        }
        mServices = new Service[deferInfoJsArray.length()];
        for (int i = 0; i < deferInfoJsArray.length(); i++) {
            mServices[i] = new Service(deferInfoJsArray.getJSONObject(i));
        }
        // The offer flag is read after the services, so a bad service throws before it is read. A
        // missing "offer" key also throws.
        mIsOffer = parsedInfo.getBoolean("offer");
    }

    private DeferralInfo(Parcel in) {
        // createTypedArray rebuilds each element through Service.CREATOR, the counterpart of
        // writeTypedArray.
        mServices = in.createTypedArray(Service.CREATOR);
        mIsOffer = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(mServices, 0);
        dest.writeByte((byte) (mIsOffer ? 1 : 0));
    }

    public boolean isOffer() {
        return mIsOffer;
    }

    public Service getService(int index) {
        // With three services, both index 3 and index -1 return null.
        if (index < 0 || index >= mServices.length) {
            return null;
        }
        return mServices[index];
    }
}
