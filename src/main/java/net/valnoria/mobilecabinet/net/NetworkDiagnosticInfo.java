/*
 * Holds one network diagnostic sample (signal level, position, time, addresses, ping lines and
 * traceroute results) and converts it in two directions. Converter turns a sample into the byte
 * form kept by the tape2 queue and back again. getJSONString turns a batch of samples into the
 * upload body and adds app and device identifiers.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;

import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.MACKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NetworkDiagnosticInfo {
	private int mRssi;
	private double mLatitude, mLongitude;
	private long mTime;
	private String mIpAddress;
	private String mApName, mApMac;
	private String mCallId;
	private int mRateIndex;
	private ArrayList<String> mPingInfo;
	private String mTracerouteErrorMessage;
	private TracerouteInfo mTracerouteInfo;

	NetworkDiagnosticInfo(int rssi, double latitude, double longitude, long time,
						  String ipAddress, String apName, String apMac, String callId, int rateIndex, ArrayList<String> pingInfo, String errorMessage, TracerouteInfo tracerouteInfo) {
		mRssi = rssi;
		mLatitude = latitude;
		mLongitude = longitude;
		mTime = time;
		mIpAddress = ipAddress;
		mApName = apName;
		mApMac = apMac;
		mCallId = callId;
		mRateIndex = rateIndex;
		mPingInfo = pingInfo;
		mTracerouteErrorMessage = errorMessage;
		mTracerouteInfo = tracerouteInfo;
	}

	/**
	 * Returns null if org.json rejects a value. Putting a null value removes the key, so null
	 * strings such as a missing IP address are left out of the object.
	 */
	private JSONObject toJSONObject() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("level", mRssi);
			// Coordinates are sent only when both are non-zero. Locale.US keeps the decimal
			// separator a dot, and seven places are always written, e.g. 12.5 becomes
			// "12.5000000".
			if (0.0 != mLatitude && 0.0 != mLongitude) {
				obj.put("latitude", String.format(Locale.US, "%.7f",mLatitude));
				obj.put("longitude", String.format(Locale.US, "%.7f",mLongitude));
			}
			// Integer division, so a value of 1500 is sent as 1.
			obj.put("time", mTime / 1000);
			obj.put("ip", mIpAddress);
			obj.put("apname", mApName);
			obj.put("apmac", mApMac);
			obj.put("call_id", mCallId);
			obj.put("rate", mRateIndex);
			// After a round trip through the queue, zero stored pings come back as null, so an
			// empty list and no list both leave out the "ping" key.
			if(mPingInfo != null) {
				JSONArray pingInfoArray = new JSONArray();
				for(String str : mPingInfo) {
					pingInfoArray.put(str);
				}
				obj.put("ping", pingInfoArray);
			}
			if(mTracerouteErrorMessage != null) {
				obj.put("tr_error", mTracerouteErrorMessage);
			}
			if(mTracerouteInfo != null) {
				obj.put("traceroute", mTracerouteInfo.toJSONObject());
			}
			return obj;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Wraps the samples, in list order under "list", in one object with the app version, MAC,
	 * install and device identifiers. Returns null if a JSONException occurs.
	 */
	static String getJSONString(Context context, List<NetworkDiagnosticInfo> infoList) {
		try {
			JSONArray info = new JSONArray();
			for (NetworkDiagnosticInfo networkDiagnosticInfo : infoList) {
				info.put(networkDiagnosticInfo.toJSONObject());
			}
			JSONObject data = new JSONObject();
			data.put("version", BuildConfig.VERSION_NAME);
			data.put("mac", MACKeeper.getMacAddress());
			data.put("install_id", Installation.id(context));
			data.put("device_id", Installation.androidId(context));
			data.put("list", info);

			return data.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Binary layout: rssi as int at 0, latitude at 4, longitude at 12, time as long at 20, then
	 * strings from 28. The rate int, ping count, pings, traceroute error and any traceroute data
	 * follow. from() must read fields in exactly the order toStream() writes them.
	 */
	static class Converter extends ReadWriteBinary implements ObjectQueue.Converter<NetworkDiagnosticInfo> {
		@Override public NetworkDiagnosticInfo from(byte[] source) {
			// Fixed-width header: a 4-byte int, two 8-byte doubles and an 8-byte long end at byte
			// 28, where the variable-length strings begin.
			final int rssi = readInt(source, 0);
			final double latitude = readDouble(source, 4);
			final double longitude = readDouble(source, 12);
			final long time = readLong(source, 20);
			final StrResult ipAddress = readString(source, 28);
			// Each StrResult gives the string and the offset just past it, which is where the next
			// field starts.
			final StrResult apName = readString(source, ipAddress.offset);
			final StrResult apMac = readString(source, apName.offset);
			final StrResult callId = readString(source, apMac.offset);
			final int rate = readInt(source, callId.offset);
			int pos = callId.offset + 4;
			int size = readInt(source, pos);
			pos += 4;
			ArrayList<String> pingInfo;
			// A stored count of 0 yields null rather than an empty list.
			if(size <= 0) {
				pingInfo = null;
			} else {
				pingInfo = new ArrayList<String>(size);
				for(int i = 0; i < size; ++i) {
					final StrResult str = readString(source, pos);
					pos = str.offset;
					pingInfo.add(str.s);
				}
			}
			final StrResult tracerouteError = readString(source, pos);
			// No bytes after the error string: the sample had no traceroute data.
			final TracerouteInfo tracerouteInfo = tracerouteError.offset < source.length
					? TracerouteInfo.from(source, tracerouteError.offset) : null;
			return new NetworkDiagnosticInfo(rssi, latitude, longitude, time, ipAddress.s, apName.s, apMac.s, callId.s, rate, pingInfo, tracerouteError.s, tracerouteInfo);
		}

		@Override public void toStream(NetworkDiagnosticInfo data, OutputStream stream) throws IOException {
			// One 8-byte buffer serves every number. For ints only its first 4 bytes are written,
			// which matches the 4-byte reads in from().
			byte[] buf = new byte[8];

			writeInt(buf, data.mRssi);
			stream.write(buf, 0, 4);

			writeDouble(buf, data.mLatitude);
			stream.write(buf);
			writeDouble(buf, data.mLongitude);
			stream.write(buf);

			writeLong(buf, data.mTime);
			stream.write(buf);

			writeString(stream, data.mIpAddress);
			writeString(stream, data.mApName);
			writeString(stream, data.mApMac);
			writeString(stream, data.mCallId);

			writeInt(buf, data.mRateIndex);
			stream.write(buf, 0, 4);

			if(data.mPingInfo == null) {
				// Null ping info is stored as a count of 0 with no strings after it.
				writeInt(buf, 0);
				stream.write(buf, 0, 4);
			} else {
				writeInt(buf, data.mPingInfo.size());
				stream.write(buf, 0, 4);
				for(String str : data.mPingInfo) {
					writeString(stream, str);
				}
			}
			writeString(stream, data.mTracerouteErrorMessage);
			// The traceroute data comes last, and from() reads it starting at the offset after the
			// error string. Without it nothing follows the error string.
			if (data.mTracerouteInfo != null)
				data.mTracerouteInfo.toStream(stream);
		}
	}
}
