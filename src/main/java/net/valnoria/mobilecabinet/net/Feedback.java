/*
 * Describes one feedback report and moves it between two forms: a compact binary record for the
 * tape queue and the JSON sent to the server. Converter.toStream writes the binary record and
 * Converter.from reads it back. getJSONString wraps a batch of reports with device and build
 * details, and it returns null if building the JSON fails.
 */
package net.valnoria.mobilecabinet.net;

import android.content.Context;
import android.os.Build;

import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.HardwareInfo;
import net.valnoria.mobilecabinet.Installation;
import net.valnoria.mobilecabinet.MACKeeper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// сообщение обратной связи для отправки на сервер
public class Feedback {

	/**
	 * Topic codes kept in the record's first byte. toJSONObject maps TOPIC_CABINET to "lds" and
	 * any other value to "wifi".
	 */
	public static final int TOPIC_CABINET = 0;
	public static final int TOPIC_FREEWIFI = 1;
	
	private byte mTopic;
	private String mMessage;
	private String mIpAddress;
	private String mApName;
	private String mApMac;
	private int mLevel;
	
	private long mTime;
	private double mLatitude;
	private double mLongitude;
	
	public Feedback(byte topic, String message, String address,
			String apName, String apMac,
			int level, 
			long time, double latitude, double longitude) {
		mTopic = topic;
		mMessage = message;
		mIpAddress = address;
		mApName = apName;
		mApMac = apMac;
		mLevel = level;
		mTime = time;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * Returns null when a put throws JSONException. The time is sent in whole seconds.
	 */
	private JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			json.put("topic", (mTopic == TOPIC_CABINET) ? "lds" : "wifi");
			json.put("message", mMessage);
			json.put("ip", mIpAddress);
			json.put("apname", mApName);
			json.put("apmac", mApMac);
			json.put("level", mLevel);
			json.put("time", mTime / 1000);
			// Coordinates are left out when either one is exactly 0.0, so a report without a
			// position carries neither latitude nor longitude.
			if (0.0 != mLatitude && 0.0 != mLongitude) {
				// Locale.US keeps the decimal separator a dot whatever the device locale, with
				// seven fractional digits.
				json.put("latitude", 
						String.format(Locale.US, "%.7f", mLatitude));
				json.put("longitude", 
						String.format(Locale.US, "%.7f", mLongitude));
			}
			return json;
		} catch (JSONException e) { 
		}
		return null;
	}

	/**
	 * Each report becomes one element of "list" inside an object that also carries app version,
	 * RAM, OS release, SDK level, hardware names, MAC and the two installation ids. A null return
	 * means a put failed, and FeedbackQueue treats it as a failed send.
	 */
	static String getJSONString(Context context, List<Feedback> entries) {
		try {
			JSONArray list = new JSONArray();
			Iterator<Feedback> entriesIterator = entries.iterator();
			while (entriesIterator.hasNext()) {
				Feedback fb = entriesIterator.next();
				JSONObject jsonItem = fb.toJSONObject();
				list.put(jsonItem);
			}
			JSONObject json = new JSONObject();
			json.put("version", BuildConfig.VERSION_NAME);
			json.put("ram", String.valueOf(HardwareInfo.getTotalRAM(context)));
			json.put("release", Build.VERSION.RELEASE);
			json.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
			json.put("board", Build.BOARD);
			json.put("brand", Build.BRAND);
			json.put("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
			json.put("hardware", Build.HARDWARE);
			json.put("mac", MACKeeper.getMacAddress());
			json.put("install_id", Installation.id(context));
			json.put("device_id", Installation.androidId(context));
			json.put("list", list);
			return json.toString();
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Binary layout: one topic byte, then four strings (message, IP, AP name, AP MAC) in
	 * ReadWriteBinary's string format, then a 4-byte level, an 8-byte time and two 8-byte doubles.
	 * from and toStream must keep this exact order.
	 */
	static class Converter extends ReadWriteBinary implements ObjectQueue.Converter<Feedback> {
		
		@Override
		public Feedback from(byte[] bytes) {
			int offset = 0;
			byte topic = bytes[offset++];
			// readString returns the string together with the offset just past it, and that offset
			// feeds the next read.
			StrResult strResult = readString(bytes, offset);
			String message = strResult.s;
			offset = strResult.offset;
			strResult = readString(bytes, offset);
			String ipaddress = strResult.s;
			offset = strResult.offset;
			strResult = readString(bytes, offset);
			String apName = strResult.s;
			offset = strResult.offset;
			strResult = readString(bytes, offset);
			String apMac = strResult.s;
			offset = strResult.offset;
			int level = readInt(bytes, offset);
			// Fixed-width fields move the offset by their size: 4 for the int, and 8 for the long
			// and for each double.
			offset += 4;
			long time = readLong(bytes, offset);
			offset += 8;
			double latitude = readDouble(bytes, offset);
			offset += 8;
			double longitude = readDouble(bytes, offset);
			return new Feedback(topic, message, ipaddress, 
					apName, apMac, level, 
					time, latitude, longitude);
		}

		@Override
		public void toStream(Feedback entry, OutputStream os) throws IOException {
			// One 8-byte buffer is reused for every numeric field. After writeInt only its first 4
			// bytes are written out.
			byte[] buffer8 = new byte[8];
			// OutputStream.write(int) stores only the low 8 bits, which is enough for the byte
			// topic.
			os.write(entry.mTopic);
			writeString(os, entry.mMessage);
			writeString(os, entry.mIpAddress);
			writeString(os, entry.mApName);
			writeString(os, entry.mApMac);
			writeInt(buffer8, entry.mLevel);
			os.write(buffer8, 0, 4);
			writeLong(buffer8, entry.mTime);
			os.write(buffer8);
			writeDouble(buffer8, entry.mLatitude);
			os.write(buffer8);
			writeDouble(buffer8, entry.mLongitude);
			os.write(buffer8);
		}
	}

}
