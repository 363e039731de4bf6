/*
 * Collects Wi-Fi access points seen by scans, along with the time of the latest scan and a
 * location. updateAPInfo merges each scan into the list by BSSID and stamps the time.
 * updateLocation records the coordinates and their attributes, and toJSONObject builds the upload
 * form. writeToParcel and Converter.toStream write the same state in one field order, and the
 * private constructor and Converter.from read it back in that order, so each writer and its reader
 * must change together.
 */
package net.valnoria.mobilecabinet.net;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access points seen by a Wi-Fi scan, with the scan time and the location known then.
 * Travels as a Parcel, as a queue record through Converter and as JSON for upload.
 */
public class AccessPointList implements Parcelable {

	/**
	 * One scan entry. bssid is the key that updateAPInfo matches on.
	 */
	private static class AccessPoint {
		String bssid;
		String ssid;
		String capabilities;
		int level;
		int frequency;
		boolean connected;
	}

	/**
	 * Wall-clock milliseconds of the last updateAPInfo call, and 0 until the first one.
	 */
	private long mTime;
	/**
	 * Both coordinates stay 0 until updateLocation is called, and toJSONObject reads 0 as no
	 * location.
	 */
	private double mLatitude;
	private double mLongitude;
	private LocationAttrWrapper mLocationAttr = new LocationAttrWrapper();
	private final ArrayList<AccessPoint> mAccessPoints = new ArrayList<>();

	public AccessPointList() {
	}

	/**
	 * Adds the scan results, replacing earlier entries with the same BSSID. The one whose BSSID
	 * is connectedBssid is marked connected.
	 */
	public void updateAPInfo(List<ScanResult> results, String connectedBssid) {
		// This one stamp covers the whole list, including entries kept from earlier scans.
		mTime = System.currentTimeMillis();
		for (ScanResult result : results) {
			AccessPoint ap = null;
			// Linear search for each result. Entries with a null BSSID never match. Entries
			// missing from this scan keep all their old values, including their connected flag.
			for (AccessPoint known : mAccessPoints) {
				if (known.bssid != null && known.bssid.equals(result.BSSID)) {
					ap = known;
					break;
				}
			}
			if (ap == null) {
				ap = new AccessPoint();
				mAccessPoints.add(ap);
			}
			ap.bssid = result.BSSID;
			ap.ssid = result.SSID;
			ap.capabilities = result.capabilities;
			ap.level = result.level;
			ap.frequency = result.frequency;
			// Recomputed only for the points in this scan.
			ap.connected = connectedBssid != null && connectedBssid.equals(result.BSSID);
		}
	}

	public void updateLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mLocationAttr.setLocation(location);
	}

	/**
	 * Location keys are left out while no location is known (either coordinate 0).
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		// Milliseconds become whole seconds by integer division; for example, 12,345 ms gives 12.
		json.put("time", mTime / 1000);
		if (0. != mLatitude && 0. != mLongitude) {
			json.put("latitude", mLatitude);
			json.put("longitude", mLongitude);
			json.put("location_time", mLocationAttr.getTime() / 1000);
			json.put("provider", mLocationAttr.getProvider());
			json.put("accuracy", mLocationAttr.getAccuracy());
		}
		JSONArray list = new JSONArray();
		for (AccessPoint ap : mAccessPoints) {
			JSONObject obj = new JSONObject();
			obj.put("bssid", ap.bssid);
			obj.put("ssid", ap.ssid);
			obj.put("capabilities", ap.capabilities);
			obj.put("level", ap.level);
			obj.put("frequency", ap.frequency);
			obj.put("connected", ap.connected);
			list.put(obj);
		}
		json.put("list", list);
		return json;
	}

	// Parcel: same fields and order as the queue record.
	private AccessPointList(Parcel in) {
		// Reads must follow writeToParcel's order exactly, or every later field is misread.
		mTime = in.readLong();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		// The location attributes travel as the one string from toJSONString and are rebuilt from
		// it.
		mLocationAttr = new LocationAttrWrapper(in.readString());
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			AccessPoint ap = new AccessPoint();
			ap.bssid = in.readString();
			ap.ssid = in.readString();
			ap.capabilities = in.readString();
			ap.level = in.readInt();
			ap.frequency = in.readInt();
			// The flag travels as an int, with 1 meaning connected.
			ap.connected = in.readInt() != 0;
			mAccessPoints.add(ap);
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are held, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mTime);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		dest.writeString(mLocationAttr.toJSONString());
		dest.writeInt(mAccessPoints.size());
		for (AccessPoint ap : mAccessPoints) {
			dest.writeString(ap.bssid);
			dest.writeString(ap.ssid);
			dest.writeString(ap.capabilities);
			dest.writeInt(ap.level);
			dest.writeInt(ap.frequency);
			dest.writeInt(ap.connected ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AccessPointList> CREATOR
			= new Parcelable.Creator<AccessPointList>() {
		public AccessPointList createFromParcel(Parcel in) {
			return new AccessPointList(in);
		}

		public AccessPointList[] newArray(int size) {
			return new AccessPointList[size];
		}
	};

	/**
	 * Big-endian record: time (8), latitude (8), longitude (8), location attributes as a JSON
	 * string, access point count (4), then per point bssid, ssid, capabilities, level (4),
	 * frequency (4), connected (4). It is self-delimiting, as NetworkTestInfo stores it last.
	 */
	static class Converter extends ReadWriteBinary implements ObjectQueue.Converter<AccessPointList> {

		@Override
		public AccessPointList from(byte[] source) {
			AccessPointList list = new AccessPointList();
			// The fixed part sits at fixed offsets: the long at 0, the doubles at 8 and 16, and
			// the variable-length string from 24.
			list.mTime = readLong(source, 0);
			list.mLatitude = readDouble(source, 8);
			list.mLongitude = readDouble(source, 16);
			// readString returns the text and the offset just past it, and that offset becomes the
			// cursor for the rest of the record.
			StrResult tmpStr = readString(source, 24);
			int ofs = tmpStr.offset;
			list.mLocationAttr = new LocationAttrWrapper(tmpStr.s);
			// count sets how many point records follow; each one uses three strings and then three
			// ints.
			int count = readInt(source, ofs);
			ofs += INT_SIZE;
			for (int i = 0; i < count; i++) {
				AccessPoint ap = new AccessPoint();
				tmpStr = readString(source, ofs);
				ofs = tmpStr.offset;
				ap.bssid = tmpStr.s;
				tmpStr = readString(source, ofs);
				ofs = tmpStr.offset;
				ap.ssid = tmpStr.s;
				tmpStr = readString(source, ofs);
				ofs = tmpStr.offset;
				ap.capabilities = tmpStr.s;
				ap.level = readInt(source, ofs);
				ofs += INT_SIZE;
				ap.frequency = readInt(source, ofs);
				ofs += INT_SIZE;
				ap.connected = readInt(source, ofs) != 0;
				ofs += INT_SIZE;
				list.mAccessPoints.add(ap);
			}
			return list;
		}

		@Override
		public void toStream(AccessPointList o, OutputStream bytes) throws IOException {
			// One buffer is reused for every fixed-size field. writeLong, writeDouble and writeInt
			// fill it, and only that field's size is copied to the stream.
			byte[] buf = new byte[8];
			writeLong(buf, o.mTime);
			bytes.write(buf, 0, LONG_SIZE);
			writeDouble(buf, o.mLatitude);
			bytes.write(buf, 0, DOUBLE_SIZE);
			writeDouble(buf, o.mLongitude);
			bytes.write(buf, 0, DOUBLE_SIZE);
			// Strings vary in length, so they are written straight to the stream and not through
			// buf.
			writeString(bytes, o.mLocationAttr.toJSONString());
			// The count goes before the points so that from knows how many records to read.
			writeInt(buf, o.mAccessPoints.size());
			bytes.write(buf, 0, INT_SIZE);
			for (AccessPoint ap : o.mAccessPoints) {
				writeString(bytes, ap.bssid);
				writeString(bytes, ap.ssid);
				writeString(bytes, ap.capabilities);
				writeInt(buf, ap.level);
				bytes.write(buf, 0, INT_SIZE);
				writeInt(buf, ap.frequency);
				bytes.write(buf, 0, INT_SIZE);
				writeInt(buf, ap.connected ? 1 : 0);
				bytes.write(buf, 0, INT_SIZE);
			}
		}
	}
}
