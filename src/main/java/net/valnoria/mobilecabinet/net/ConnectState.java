/*
 * Tracks the current network connection as a single status code plus access point names, the
 * FreeWiFi login, a trial flag and session statistics. Setters move the status between codes, and
 * the query methods group those codes, for example into "has internet" or "fast". The whole state
 * is written to a Bundle by saveInstanceState and read back by the constructor, so it survives
 * recreation of the activity.
 */
package net.valnoria.mobilecabinet.net;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConnectState
{
	// DO NOT CHANGE CODES!
	public static final int DISCONNECTED = 0;
	public static final int OTHER = 1;
	public static final int OTHER_SLOW = 2;
	public static final int FREEWIFI_UNREADY = 3;
	public static final int FREEWIFI_AUTH = 4;
	public static final int FREEWIFI = 5;
	/**
	 * Set only by setConnectFreeWifiUntested; it counts as a connection and as fast, but not as
	 * having internet.
	 */
	private static final int FREEWIFI_UNTESTED = 6;

	/**
	 * Used as the SSID for every FreeWiFi state, replacing whatever SSID was there before.
	 */
	private static String FREEWIFI_HOTSPOT_NAME = "FreeWiFi";

	private static final String KEY_STATUS = "csStatus";
	private static final String KEY_SSID = "csSSID";
	private static final String KEY_BSSID = "csBSSID";
	private static final String KEY_LOGIN = "csLogin";
	private static final String KEY_IS_FREEWIFI_TRIAL = "csFreeWifiTrial";
	private static final String KEY_BYTES_IN = "csBytesIn";
	private static final String KEY_BYTES_OUT = "csBytesOut";
	private static final String KEY_UPTIME = "csUptime";
	private static final String KEY_SESSION_TIME_LEFT = "csSessionTimeLeft";

	private int mStatus;
	private String mApSSID;
	private String mApBSSID;
	private String mLogin;
	private boolean mIsFreeWifiTrial;
	private long mBytesIn;
	private long mBytesOut;
	private int mUptime;
	private int mSessionTimeLeft;

	public ConnectState(@Nullable Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			reset();
		}
		else
		{
			restoreInstanceState(savedInstanceState);
		}
	}

	public boolean hasConnection()
	{
		return mStatus != DISCONNECTED;
	}

	public boolean hasInternetConnection()
	{
		// The FreeWiFi states that are unready, awaiting authorization or untested are excluded,
		// because they are connected without working internet.
		return FREEWIFI == mStatus || OTHER == mStatus || OTHER_SLOW == mStatus;
	}

	public boolean isFastConnection()
	{
		// True for every connected status except OTHER_SLOW, including the FreeWiFi states that
		// have no internet.
		return mStatus != DISCONNECTED && OTHER_SLOW != mStatus;
	}

	public boolean isConnectedToFreeWifi()
	{
		return FREEWIFI == mStatus;
	}

	public boolean isConnectedToFreeWifiNoAuth()
	{
		return FREEWIFI_AUTH == mStatus;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public String getApSSID()
	{
		return mApSSID;
	}

	public String getApBSSID()
	{
		return mApBSSID;
	}

	public String getLogin()
	{
		return mLogin;
	}

	public boolean isFreeWifiTrial()
	{
		return mIsFreeWifiTrial;
	}

	public long getBytesIn()
	{
		return mBytesIn;
	}

	public long getBytesOut()
	{
		return mBytesOut;
	}

	public int getUptime()
	{
		return mUptime;
	}

	public int getSessionTimeLeft()
	{
		return mSessionTimeLeft;
	}

	/**
	 * Clears the statistics along with the connection fields.
	 */
	public void reset()
	{
		mStatus = DISCONNECTED;
		mApSSID = "";
		mApBSSID = "";
		mLogin = "";
		resetStatistics();
	}

	/**
	 * The trial flag and the statistics are also kept.
	 */
	public void setConnectNetwork(String SSID, boolean isSlow)
	{
		mStatus = isSlow ? OTHER_SLOW : OTHER;
		mApSSID = SSID;
		mApBSSID = "";
		// mLogin not resets
	}

	/**
	 * Keeps the login, the trial flag and the statistics; only the status and the two access point
	 * names change.
	 */
	public void setConnectWifi(String SSID, String BSSID)
	{
		mStatus = OTHER;
		mApSSID = SSID;
		mApBSSID = BSSID;
	}

	/**
	 * The BSSID keeps its previous value.
	 */
	public void setConnectFreeWifiUntested()
	{
		mStatus = FREEWIFI_UNTESTED;
		mApSSID = FREEWIFI_HOTSPOT_NAME;
		mLogin = "";
	}

	public void setConnectFreeWifi(String login)
	{
		mStatus = FREEWIFI;
		mApSSID = FREEWIFI_HOTSPOT_NAME;
		mLogin = login == null ? "" : login;
		mIsFreeWifiTrial = false;
	}

	/**
	 * Apart from restoreInstanceState, this is the only place that sets the trial flag.
	 * setConnectFreeWifi clears it; reset() does not.
	 */
	public void setConnectFreeWifiTrial()
	{
		mStatus = FREEWIFI;
		mApSSID = FREEWIFI_HOTSPOT_NAME;
		mLogin = "";
		mIsFreeWifiTrial = true;
	}

	/**
	 * Changes only the status; the SSID, login and statistics stay as they were.
	 */
	public void setFreeWifiUnready()
	{
		mStatus = FREEWIFI_UNREADY;
	}

	public void setFreeWifiNoAuth()
	{
		mStatus = FREEWIFI_AUTH;
	}

	/**
	 * Acts only when authorized on FreeWiFi, dropping back to awaiting authorization with the
	 * login and statistics cleared; every other status is left unchanged, and the trial flag is
	 * kept.
	 */
	public void revokeAuthorization()
	{
		if (FREEWIFI == mStatus)
		{
			mStatus = FREEWIFI_AUTH;
			mLogin = "";
			resetStatistics();
		}
	}

	/**
	 * Copies the counters reported by the hotspot as they are.
	 */
	public void updateStatistics(@NonNull HotspotRequest.Statistics stat)
	{
		mBytesIn = stat.bytesIn;
		mBytesOut = stat.bytesOut;
		mUptime = stat.uptime;
		mSessionTimeLeft = stat.sessionTimeLeft;
	}

	private void resetStatistics()
	{
		mBytesIn = 0;
		mBytesOut = 0;
		mUptime = 0;
		mSessionTimeLeft = 0;
	}

	public void saveInstanceState(@NonNull Bundle outState)
	{
		outState.putInt(KEY_STATUS, mStatus);
		outState.putString(KEY_SSID, mApSSID);
		outState.putString(KEY_BSSID, mApBSSID);
		outState.putString(KEY_LOGIN, mLogin);
		outState.putBoolean(KEY_IS_FREEWIFI_TRIAL, mIsFreeWifiTrial);
		outState.putLong(KEY_BYTES_IN, mBytesIn);
		outState.putLong(KEY_BYTES_OUT, mBytesOut);
		outState.putInt(KEY_UPTIME, mUptime);
		outState.putInt(KEY_SESSION_TIME_LEFT, mSessionTimeLeft);
	}

	private void restoreInstanceState(@NonNull Bundle savedInstanceState)
	{
		// Missing keys fall back to DISCONNECTED, empty strings and zero counters, which matches
		// what reset() produces.
		mStatus = savedInstanceState.getInt(KEY_STATUS, DISCONNECTED);
		mApSSID = savedInstanceState.getString(KEY_SSID, "");
		mApBSSID = savedInstanceState.getString(KEY_BSSID, "");
		mLogin = savedInstanceState.getString(KEY_LOGIN, "");
		mIsFreeWifiTrial = savedInstanceState.getBoolean(KEY_IS_FREEWIFI_TRIAL, false);
		mBytesIn = savedInstanceState.getLong(KEY_BYTES_IN, 0);
		mBytesOut = savedInstanceState.getLong(KEY_BYTES_OUT, 0);
		mUptime = savedInstanceState.getInt(KEY_UPTIME, 0);
		mSessionTimeLeft = savedInstanceState.getInt(KEY_SESSION_TIME_LEFT, 0);
	}
}
