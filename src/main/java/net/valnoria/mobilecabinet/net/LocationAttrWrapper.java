/*
 * Holds the time, provider and accuracy of a Location and converts them to and from a JSON string.
 * Missing or unparsable input leaves an empty provider and zero values.
 */
package net.valnoria.mobilecabinet.net;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

// класс описания местоположения
class LocationAttrWrapper {
	private long mTime;
	private String mProvider;
	private float mAccuracy;

	LocationAttrWrapper() {
		mProvider = "";
	}

	LocationAttrWrapper(String json) {
		if (json == null) {
			mProvider = "";
			return;
		}
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			mTime = obj.getLong("time");
			mProvider = obj.getString("provider");
			mAccuracy = (float)obj.getDouble("accuracy");
		} catch (JSONException e) {
			mTime = 0;
			mProvider = "";
			mAccuracy = 0;
		}
	}

	void setLocation(Location location) {
		mTime = location.getTime();
		mProvider = location.getProvider();
		mAccuracy = location.getAccuracy();
	}

	long getTime() {
		return mTime;
	}

	String getProvider() {
		return mProvider;
	}

	float getAccuracy() {
		return mAccuracy;
	}

	/**
	 * A null provider is written as an empty string. A JSONException from put, such as one for a
	 * NaN accuracy, gives null.
	 */
	String toJSONString() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("time", mTime);
			obj.put("provider", (mProvider == null) ? "" : mProvider);
			obj.put("accuracy", mAccuracy);
		} catch (JSONException e) {
			return null;
		}
		return obj.toString();
	}
}
