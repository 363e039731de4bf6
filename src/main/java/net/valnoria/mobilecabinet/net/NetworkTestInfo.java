/*
 * Holds one network test result and moves it between three forms: signal level, location, time,
 * addressing, two sets of ping output lines, an optional speed test summary and an optional access
 * point scan. Parcel form carries it between Android components. The nested Converter writes it
 * to, and rebuilds it from, the byte records of a tape2 queue. getJSONString turns a batch of
 * results into the upload body. Both the Parcel methods and the Converter write and read fields in
 * one fixed order, so a new field must go in at the same position on both sides of each pair.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.tape2.ObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.speedtest.SpeedTestSummary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTestInfo implements Parcelable {

    private int mRssi;
    private double mLatitude;
    private double mLongitude;
    private long mTime;
    private String mIpAddress;
    private String mGateway;
    /**
     * One element per line of ping output; the byte Converter reads an empty list back as null, so
     * null and empty are not told apart after queueing.
     */
    private ArrayList<String> mPingGatewayInfo;
    private ArrayList<String> mPingInternetInfo;
    private SpeedTestSummary mSpeedTestSummary;
    private AccessPointList mAccessPointList;

    /**
     * Parcel rebuilds go through the private Parcel constructor, which must read fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<NetworkTestInfo> CREATOR
            = new Parcelable.Creator<NetworkTestInfo>() {
        public NetworkTestInfo createFromParcel(Parcel in) {
            return new NetworkTestInfo(in);
        }

        public NetworkTestInfo[] newArray(int size) {
            return new NetworkTestInfo[size];
        }
    };

    public NetworkTestInfo(int rssi, double latitude, double longitude, long time,
                           String ipAddress, String gateway, ArrayList<String> pingGatewayInfo,
                           ArrayList<String> pingInternetInfo, SpeedTestSummary speedTestSummary,
                           AccessPointList accessPointList) {
        mRssi = rssi;
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
        mIpAddress = ipAddress;
        mGateway = gateway;
        mPingGatewayInfo = pingGatewayInfo;
        mPingInternetInfo = pingInternetInfo;
        mSpeedTestSummary = speedTestSummary;
        mAccessPointList = accessPointList;
    }

    /**
     * Reads in the same order as writeToParcel; the two nested parcelables are read with their own
     * class loaders so their classes can be found.
     */
    private NetworkTestInfo(Parcel in) {
        mRssi = in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mTime = in.readLong();
        mIpAddress = in.readString();
        mGateway = in.readString();
        mPingGatewayInfo = in.createStringArrayList();
        mPingInternetInfo = in.createStringArrayList();
        mSpeedTestSummary = in.readParcelable(SpeedTestSummary.class.getClassLoader());
        mAccessPointList = in.readParcelable(AccessPointList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRssi);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeLong(mTime);
        dest.writeString(mIpAddress);
        dest.writeString(mGateway);
        dest.writeStringList(mPingGatewayInfo);
        dest.writeStringList(mPingInternetInfo);
        dest.writeParcelable(mSpeedTestSummary, flags);
        dest.writeParcelable(mAccessPointList, flags);
    }

    /**
     * Builds the JSON entry for one test; any JSONException yields null instead of a partial
     * object.
     */
    private JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("level", mRssi);
            // Coordinates are sent only when both are non-zero, so a fix with latitude exactly 0.0
            // drops longitude too; Locale.US keeps a dot as decimal separator on every device
            // locale, e.g. 52.5 becomes "52.5000000".
            if (0. != mLatitude && 0. != mLongitude) {
                json.put("latitude", String.format(Locale.US, "%.7f", mLatitude));
                json.put("longitude", String.format(Locale.US, "%.7f", mLongitude));
            }
            // Integer division by 1000, e.g. 1234567 becomes 1234.
            json.put("time", mTime/1000);
            json.put("ip", mIpAddress);
            json.put("gateway", mGateway);
            // A null ping list leaves the key out entirely, while an empty list yields an empty
            // array.
            if (mPingGatewayInfo != null) {
                JSONArray elements = new JSONArray();
                for (String elem : mPingGatewayInfo) {
                    elements.put(elem);
                }
                json.put("gateway_ping", elements);
            }
            if (mPingInternetInfo != null) {
                JSONArray elements = new JSONArray();
                for (String elem : mPingInternetInfo) {
                    elements.put(elem);
                }
                json.put("internet_ping", elements);
            }
            // Copies the summary's fields under the server's key names, e.g. pingMsec becomes
            // "ping" and id becomes "test_id".
            if (mSpeedTestSummary != null) {
                JSONObject speedtest_info = new JSONObject();
                speedtest_info.put("ipInfo", mSpeedTestSummary.ipInfo);
                speedtest_info.put("ping", mSpeedTestSummary.pingMsec);
                speedtest_info.put("jitter", mSpeedTestSummary.jitterMsec);
                speedtest_info.put("download", mSpeedTestSummary.downloadMbps);
                speedtest_info.put("upload", mSpeedTestSummary.uploadMbps);
                speedtest_info.put("test_id", mSpeedTestSummary.id);
                speedtest_info.put("share_url", mSpeedTestSummary.shareURL);
                json.put("speedtest", speedtest_info);
            }
            if (mAccessPointList != null) {
                json.put("apscan", mAccessPointList.toJSONObject());
            }
            return json;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Wraps the entries for all given tests in one object with build and device identity fields;
     * returns null if any put fails, and sendData treats that null as a failed upload.
     */
    public static String getJSONString(Context context, List<NetworkTestInfo> packetInfo) {
        try {
            JSONArray list = new JSONArray();
            for (NetworkTestInfo pi : packetInfo) {
                list.put(pi.toJSONObject());
            }
            JSONObject json = new JSONObject();
            json.put("version", BuildConfig.VERSION_NAME);
            json.put("mac", MACKeeper.getMacAddress());
            json.put("install_id", Installation.id(context));
            json.put("device_id", Installation.androidId(context));
            json.put("five_ghz", MACKeeper.is5GHzBandSupported());
            json.put("list", list);
            return json.toString();
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Record layout: rssi int, latitude and longitude doubles, time long, two length-prefixed
     * strings, each ping list as an int count followed by that many strings, an int flag and the
     * speed test fields, then an int flag and the access point list, which runs to the end of the
     * record. All numbers are big-endian via ReadWriteBinary.
     */
    static class Converter extends ReadWriteBinary implements ObjectQueue.Converter<NetworkTestInfo> {

        @Override
        public NetworkTestInfo from(byte[] source) {
            int present;
            int i;
            // Fixed offsets follow from the sizes: 4 bytes of rssi, then 8 + 8 for the coordinates
            // puts time at 20 and the first string at 20 + 8 = 28.
            int rssi = readInt(source, 0);
            double latitude = readDouble(source, 4);
            double longitude = readDouble(source, 12);
            long time = readLong(source, 20);
            // readString returns the offset just past the string, which becomes the start of the
            // next field; from here on positions are known only by chaining these offsets.
            StrResult tmpStr = readString(source, 28);
            int ofs = tmpStr.offset;
            String ipAddress = tmpStr.s;
            tmpStr = readString(source, ofs);
            ofs = tmpStr.offset;
            String gateway = tmpStr.s;

            int count = readInt(source, ofs);
            ofs += ReadWriteBinary.INT_SIZE;
            ArrayList<String> pingGatewayInfo = null;
            // A count of 0 leaves the list null, so an empty list written by toStream comes back
            // as null rather than empty.
            if (count > 0) {
                pingGatewayInfo = new ArrayList<>(count);
                for (i = 0; i < count; i++) {
                    tmpStr = readString(source, ofs);
                    ofs = tmpStr.offset;
                    pingGatewayInfo.add(tmpStr.s);
                }
            }

            count = readInt(source, ofs);
            ofs += ReadWriteBinary.INT_SIZE;
            ArrayList<String> pingInternetInfo = null;
            if (count > 0) {
                pingInternetInfo = new ArrayList<>(count);
                for (i = 0; i < count; i++) {
                    tmpStr = readString(source, ofs);
                    ofs = tmpStr.offset;
                    pingInternetInfo.add(tmpStr.s);
                }
            }

            SpeedTestSummary speedTestSummary = null;
            present = readInt(source, ofs);
            ofs += ReadWriteBinary.INT_SIZE;
            // Any non-zero flag means present; fields are read in toStream's order, three strings
            // before the four doubles.
            if (present != 0) {
                speedTestSummary = new SpeedTestSummary();
                tmpStr = readString(source, ofs);
                ofs = tmpStr.offset;
                speedTestSummary.ipInfo = tmpStr.s;
                tmpStr = readString(source, ofs);
                ofs = tmpStr.offset;
                speedTestSummary.id = tmpStr.s;
                tmpStr = readString(source, ofs);
                ofs = tmpStr.offset;
                speedTestSummary.shareURL = tmpStr.s;
                speedTestSummary.pingMsec = readDouble(source, ofs);
                ofs += ReadWriteBinary.DOUBLE_SIZE;
                speedTestSummary.jitterMsec = readDouble(source, ofs);
                ofs += ReadWriteBinary.DOUBLE_SIZE;
                speedTestSummary.downloadMbps = readDouble(source, ofs);
                ofs += ReadWriteBinary.DOUBLE_SIZE;
                speedTestSummary.uploadMbps = readDouble(source, ofs);
                ofs += ReadWriteBinary.DOUBLE_SIZE;
            }

            AccessPointList accessPointList = null;
            present = readInt(source, ofs);
            ofs += ReadWriteBinary.INT_SIZE;
            // The access point list has no length prefix, so every remaining byte is copied into a
            // fresh array starting at index 0 for AccessPointList.Converter; this works only
            // because it is the last field of the record.
            if (present != 0) {
                int sourceLen = source.length - ofs;
                byte[] newSource = new byte[sourceLen];
                ByteArrayInputStream in = new ByteArrayInputStream(source);
                in.skip(ofs);
                in.read(newSource, 0, sourceLen);
                AccessPointList.Converter c = new AccessPointList.Converter();
                accessPointList = c.from(newSource);
            }
            return new NetworkTestInfo(rssi, latitude, longitude, time, ipAddress, gateway,
                    pingGatewayInfo, pingInternetInfo, speedTestSummary, accessPointList);
        }

        @Override
        public void toStream(NetworkTestInfo o, OutputStream bytes) throws IOException {
            // One 8-byte scratch buffer serves every fixed-size value; each write copies only the
            // leading INT_SIZE, DOUBLE_SIZE or LONG_SIZE bytes just filled.
            byte[] buf = new byte[8];
            writeInt(buf, o.mRssi);
            bytes.write(buf, 0, INT_SIZE);
            writeDouble(buf, o.mLatitude);
            bytes.write(buf, 0, DOUBLE_SIZE);
            writeDouble(buf, o.mLongitude);
            bytes.write(buf, 0, DOUBLE_SIZE);
            writeLong(buf, o.mTime);
            bytes.write(buf, 0, LONG_SIZE);
            writeString(bytes, o.mIpAddress);
            writeString(bytes, o.mGateway);
            // Null and empty lists are both written as count 0.
            if (o.mPingGatewayInfo == null) {
                writeInt(buf, 0);
                bytes.write(buf, 0, INT_SIZE);
            } else {
                writeInt(buf, o.mPingGatewayInfo.size());
                bytes.write(buf, 0, INT_SIZE);
                for (String ip: o.mPingGatewayInfo) {
                    writeString(bytes, ip);
                }
            }
            if (o.mPingInternetInfo == null) {
                writeInt(buf, 0);
                bytes.write(buf, 0, INT_SIZE);
            } else {
                writeInt(buf, o.mPingInternetInfo.size());
                bytes.write(buf, 0, INT_SIZE);
                for (String ip: o.mPingInternetInfo) {
                    writeString(bytes, ip);
                }
            }
            // The presence flag is written as 1 here, while from() accepts any non-zero value.
            if (o.mSpeedTestSummary == null) {
                writeInt(buf, 0);
                bytes.write(buf, 0, INT_SIZE);
            } else {
                writeInt(buf, 1);
                bytes.write(buf, 0, INT_SIZE);
                writeString(bytes, o.mSpeedTestSummary.ipInfo);
                writeString(bytes, o.mSpeedTestSummary.id);
                writeString(bytes, o.mSpeedTestSummary.shareURL);
                writeDouble(buf, o.mSpeedTestSummary.pingMsec);
                bytes.write(buf, 0, DOUBLE_SIZE);
                writeDouble(buf, o.mSpeedTestSummary.jitterMsec);
                bytes.write(buf, 0, DOUBLE_SIZE);
                writeDouble(buf, o.mSpeedTestSummary.downloadMbps);
                bytes.write(buf, 0, DOUBLE_SIZE);
                writeDouble(buf, o.mSpeedTestSummary.uploadMbps);
                bytes.write(buf, 0, DOUBLE_SIZE);
            }
            if (o.mAccessPointList == null) {
                writeInt(buf, 0);
                bytes.write(buf, 0, INT_SIZE);
            } else {
                writeInt(buf, 1);
                bytes.write(buf, 0, INT_SIZE);
                AccessPointList.Converter c = new AccessPointList.Converter();
                c.toStream(o.mAccessPointList, bytes);
            }
        }
    }
}
