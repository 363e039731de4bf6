/*
 * Parses the server's control response into an upgrade policy, a version name with a comment, a
 * Wi-Fi scan directive, optional SIP settings and a network test configuration. Parceling carries
 * only the upgrade, scan, version name and comment fields, so after createFromParcel getSipInfo
 * and getNetTestConfig return null.
 */
package net.valnoria.mobilecabinet.net;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.valnoria.mobilecabinet.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlInfo implements Parcelable
{
	private static final byte UPGRADE_DO_NOTHING = 0;
	private static final byte UPGRADE_RECOMMENDED = 1;
	private static final byte UPGRADE_FORCED = 2;

	private static final byte SCANWIFI_DO_NOTHING = 0;
	private static final byte SCANWIFI_START = 1;
	private static final byte SCANWIFI_STOP = 2;

	public static class SipInfo
	{
		public boolean available;
		public String host;
		public int port;
		public String transport;
	}

	private byte mUpgrade;
	private byte mScanWifi;
	private String mVersionName;
	private String mComment;
	private SipInfo mSipInfo;
	private NetworkTestConfig mNetTestConfig;

	ControlInfo(@NonNull JSONObject response) throws JSONException
	{
		// 0 means no upgrade, 1 recommended and 2 forced; any other non-zero value counts as
		// necessary, but as neither recommended nor forced.
		mUpgrade = (byte) response.getInt("upgrade");
		mVersionName = response.getString("versionName");
		// The "comment" field is required only when an upgrade is signalled; otherwise it stays
		// "".
		mComment = isUpgradeNecessary() ? response.getString("comment") : "";

		mScanWifi = SCANWIFI_DO_NOTHING;
		// When "scanwifi" is absent the directive is do-nothing; when present, Utils.toBoolean of
		// its string picks start or stop.
		if (response.has("scanwifi"))
		{
			mScanWifi = Utils.toBoolean(response.getString("scanwifi")) ? SCANWIFI_START : SCANWIFI_STOP;
		}

		// The "sip" block is optional, but when it is present all four of its fields are required.
		final JSONObject jsonSip = response.optJSONObject("sip");
		if (jsonSip != null)
		{
			mSipInfo = new SipInfo();
			mSipInfo.available = Utils.toBoolean(jsonSip.getString("available"));
			mSipInfo.host = jsonSip.getString("host");
			mSipInfo.port = jsonSip.getInt("port");
			mSipInfo.transport = jsonSip.getString("transport");
		}

		// A NetworkTestConfig is built even without a "nettest" block, in which case it receives
		// null.
		mNetTestConfig = new NetworkTestConfig(response.optJSONObject("nettest"));
	}

	/**
	 * The fields must be read in the same order that writeToParcel writes them.
	 */
	private ControlInfo(@NonNull Parcel in)
	{
		mUpgrade = in.readByte();
		mScanWifi = in.readByte();
		mVersionName = in.readString();
		mComment = in.readString();
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags)
	{
		dest.writeByte(mUpgrade);
		dest.writeByte(mScanWifi);
		dest.writeString(mVersionName);
		dest.writeString(mComment);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<ControlInfo> CREATOR = new Parcelable.Creator<ControlInfo>()
	{
		@Override
		public ControlInfo createFromParcel(@NonNull Parcel in)
		{
			return new ControlInfo(in);
		}

		@Override
		public ControlInfo[] newArray(int size)
		{
			return new ControlInfo[size];
		}
	};

	public boolean isUpgradeNecessary()
	{
		return mUpgrade != UPGRADE_DO_NOTHING;
	}

	public boolean isUpgradeRecommended()
	{
		return UPGRADE_RECOMMENDED == mUpgrade;
	}

	public boolean isUpgradeForced()
	{
		return UPGRADE_FORCED == mUpgrade;
	}

	public String getVersionName()
	{
		return mVersionName;
	}

	public String getComment()
	{
		return mComment;
	}

	@Nullable
	public SipInfo getSipInfo()
	{
		return mSipInfo;
	}

	@Nullable
	public NetworkTestConfig getNetTestConfig()
	{
		return mNetTestConfig;
	}
}
