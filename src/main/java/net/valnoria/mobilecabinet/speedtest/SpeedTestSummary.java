/*
 * Holds one speed-test result (ping, jitter, download and upload rates, plus three text fields)
 * and lets Android pass it between components through a Parcel. Fields are public and start at
 * zero or null.
 */
package net.valnoria.mobilecabinet.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeedTestSummary implements Parcelable {
    public double pingMsec, jitterMsec;
    public double downloadMbps, uploadMbps;
    public String ipInfo;
    public String id;
    public String shareURL;



    public SpeedTestSummary(){ }

    // Parcelling part
    private SpeedTestSummary(Parcel in){
        // Parcel reads by position, so this order must match writeToParcel exactly: three strings,
        // then four doubles. Changing one side alone misaligns every later field.
        ipInfo = in.readString();
        id = in.readString();
        shareURL = in.readString();
        pingMsec = in.readDouble();
        jitterMsec = in.readDouble();
        downloadMbps = in.readDouble();
        uploadMbps = in.readDouble();
    }

    @Override
    public int describeContents(){
        // Zero, because no file descriptors are written.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(ipInfo);
        out.writeString(id);
        out.writeString(shareURL);
        out.writeDouble(pingMsec);
        out.writeDouble(jitterMsec);
        out.writeDouble(downloadMbps);
        out.writeDouble(uploadMbps);
    }
    /**
     * Android finds this static field by name to rebuild instances; newArray only allocates,
     * leaving null entries.
     */
    public static final Parcelable.Creator<SpeedTestSummary> CREATOR
            = new Parcelable.Creator<SpeedTestSummary>() {
        public SpeedTestSummary createFromParcel(Parcel in) {
            return new SpeedTestSummary(in);
        }
        public SpeedTestSummary[] newArray(int size) {
            return new SpeedTestSummary[size];
        }
    };


}
