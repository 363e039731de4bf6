/*
 * Holds settings for the network tests: gateway and internet ping parameters, a speed test server
 * description and the number of access point scans. A config is built from a server JSON object,
 * with built-in defaults for a missing object, a missing section or a missing key. It can be
 * passed between Android components as a Parcelable, and the Parcel constructor and writeToParcel
 * must handle fields in the same order.
 */
package net.valnoria.mobilecabinet.net;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class NetworkTestConfig implements Parcelable {
	private static final String DEFAULT_PING_INTERNET_ADDRESS = "8.8.8.8";
	private static final int DEFAULT_PING_INTERNET_NUM_PACKETS = 4;
	private static final int DEFAULT_PING_GATEWAY_NUM_PACKETS = 10;
	private static final int DEFAULT_PING_GATEWAY_PACKET_SIZE = 1450;
	private static final String DEFAULT_SPEEDTEST_SERVER_NAME = "ExampleNet";
	private static final String DEFAULT_SPEEDTEST_SERVER_ADDRESS = "http://speedtest.example";
	private static final String DEFAULT_SPEEDTEST_PATH = "results/telemetry.php";
	private static final String DEFAULT_SPEEDTEST_URL_SHARE = "results/?id=%s";
	private static final String DEFAULT_SPEEDTEST_URL_PING = "backend/empty.php";
	private static final String DEFAULT_SPEEDTEST_URL_GET_IP = "backend/getIP.php";
	private static final String DEFAULT_SPEEDTEST_URL_DOWNLOAD = "backend/garbage.php";
	private static final String DEFAULT_SPEEDTEST_URL_UPLOAD = "backend/empty.php";
	private static final String DEFAULT_SPEEDTEST_TELEMETRY = "full";
	private static final int DEFAULT_AP_SCAN_NUM_SCANS = 1;

	/**
	 * Plain holder of speed test server settings. The no-argument constructor leaves every field
	 * null, and the outer class fills all of them from JSON or from defaults.
	 */
	public static class SpeedTestConfig implements Parcelable {
		public String name, server, path, url_share, url_download, url_upload, url_ping, url_getip, telemetry;

		SpeedTestConfig() {
		}

		/**
		 * Reads the nine strings in the order writeToParcel writes them; reordering either side
		 * shifts every later field.
		 */
		private SpeedTestConfig(Parcel in) {
			name = in.readString();
			server = in.readString();
			path = in.readString();
			url_share = in.readString();
			url_download = in.readString();
			url_upload = in.readString();
			url_ping = in.readString();
			url_getip = in.readString();
			telemetry = in.readString();
		}

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are set.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(name);
			out.writeString(server);
			out.writeString(path);
			out.writeString(url_share);
			out.writeString(url_download);
			out.writeString(url_upload);
			out.writeString(url_ping);
			out.writeString(url_getip);
			out.writeString(telemetry);
		}

		public static final Creator<SpeedTestConfig> CREATOR = new Creator<SpeedTestConfig>() {
			@Override
			public SpeedTestConfig createFromParcel(Parcel in) {
				return new SpeedTestConfig(in);
			}

			@Override
			public SpeedTestConfig[] newArray(int size) {
				return new SpeedTestConfig[size];
			}
		};
	}

	private int mPingGatewayNumPackets, mPingGatewayPacketSize;
	private String mPingInternetAddress;
	private int mPingInternetNumPackets;
	private SpeedTestConfig mSpeedTestConfig;
	private int mApScanNumScans;

	public int getPingGatewayNumPackets() {
		return mPingGatewayNumPackets;
	}

	public int getPingGatewayPacketSize() {
		return mPingGatewayPacketSize;
	}

	public String getPingInternetAddress() {
		return mPingInternetAddress;
	}

	public int getPingInternetNumPackets() {
		return mPingInternetNumPackets;
	}

	public SpeedTestConfig getSpeedTestConfig() {
		return mSpeedTestConfig;
	}

	public int getApScanNumScans() {
		return mApScanNumScans;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match writeToParcel below: int, int, string, int, parcelable, int.
	 */
	private NetworkTestConfig(Parcel in) {
		mPingGatewayNumPackets = in.readInt();
		mPingGatewayPacketSize = in.readInt();
		mPingInternetAddress = in.readString();
		mPingInternetNumPackets = in.readInt();
		// The class loader is passed so the Parcel can find SpeedTestConfig.CREATOR.
		mSpeedTestConfig = in.readParcelable(SpeedTestConfig.class.getClassLoader());
		mApScanNumScans = in.readInt();
	}

	/**
	 * There are three levels of fallback. A null json sets every default, a missing section sets
	 * that section's defaults, and a missing key in a present section takes its own default. For
	 * example, {"ping_gateway":{"num_packets":3}} gives 3 gateway packets of size 1450 and
	 * defaults everywhere else.
	 */
	public NetworkTestConfig(JSONObject json) {
		if (json == null) {
			setDefaults();
		} else {
			{
				final JSONObject j = json.optJSONObject("ping_gateway");
				if (j == null) {
					mPingGatewayNumPackets = DEFAULT_PING_GATEWAY_NUM_PACKETS;
					mPingGatewayPacketSize = DEFAULT_PING_GATEWAY_PACKET_SIZE;
				} else {
					mPingGatewayNumPackets = j.optInt("num_packets", DEFAULT_PING_GATEWAY_NUM_PACKETS);
					mPingGatewayPacketSize = j.optInt("packet_size", DEFAULT_PING_GATEWAY_PACKET_SIZE);
				}
			}

			{
				final JSONObject j = json.optJSONObject("ping_internet");
				if (j == null) {
					mPingInternetAddress = DEFAULT_PING_INTERNET_ADDRESS;
					mPingInternetNumPackets = DEFAULT_PING_INTERNET_NUM_PACKETS;
				} else {
					mPingInternetAddress = j.optString("address", DEFAULT_PING_INTERNET_ADDRESS);
					mPingInternetNumPackets = j.optInt("num_packets", DEFAULT_PING_INTERNET_NUM_PACKETS);
				}
			}

			{
				final JSONObject j = json.optJSONObject("speedtest");
				if (j == null) {
					setSpeedTestDefaults();
				} else {
					mSpeedTestConfig = new SpeedTestConfig();
					mSpeedTestConfig.name = j.optString("name", DEFAULT_SPEEDTEST_SERVER_NAME);
					mSpeedTestConfig.server = j.optString("server", DEFAULT_SPEEDTEST_SERVER_ADDRESS);
					mSpeedTestConfig.path = j.optString("path", DEFAULT_SPEEDTEST_PATH);
					mSpeedTestConfig.url_share = j.optString("url_share", DEFAULT_SPEEDTEST_URL_SHARE);
					// The JSON keys url_dl and url_ul feed the fields url_download and url_upload.
					mSpeedTestConfig.url_download = j.optString("url_dl", DEFAULT_SPEEDTEST_URL_DOWNLOAD);
					mSpeedTestConfig.url_upload = j.optString("url_ul", DEFAULT_SPEEDTEST_URL_UPLOAD);
					mSpeedTestConfig.url_ping = j.optString("url_ping", DEFAULT_SPEEDTEST_URL_PING);
					mSpeedTestConfig.url_getip = j.optString("url_getip", DEFAULT_SPEEDTEST_URL_GET_IP);
					String telemetry = j.optString("telemetry", DEFAULT_SPEEDTEST_TELEMETRY);
					// Only "disabled", "basic" and "full" are accepted; any other string, such as
					// "off", falls back to "full".
					if(!(telemetry.equals("disabled") || telemetry.equals("basic") || telemetry.equals("full"))) {
						telemetry = DEFAULT_SPEEDTEST_TELEMETRY;
					}
					mSpeedTestConfig.telemetry = telemetry;
				}
			}

			{
				final JSONObject j = json.optJSONObject("apscan");
				if (j == null) {
					mApScanNumScans = DEFAULT_AP_SCAN_NUM_SCANS;
				} else {
					mApScanNumScans = j.optInt("num_scans", DEFAULT_AP_SCAN_NUM_SCANS);
				}
			}
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mPingGatewayNumPackets);
		out.writeInt(mPingGatewayPacketSize);
		out.writeString(mPingInternetAddress);
		out.writeInt(mPingInternetNumPackets);
		// The nested config is written with the same flags this method received.
		out.writeParcelable(mSpeedTestConfig, flags);
		out.writeInt(mApScanNumScans);
	}

	public static final Creator<NetworkTestConfig> CREATOR = new Creator<NetworkTestConfig>() {
		@Override
		public NetworkTestConfig createFromParcel(Parcel in) {
			return new NetworkTestConfig(in);
		}

		@Override
		public NetworkTestConfig[] newArray(int size) {
			return new NetworkTestConfig[size];
		}
	};

	/**
	 * Called only when the constructor gets a null json. It sets the same values an empty JSON
	 * object would produce.
	 */
	private void setDefaults() {
		mPingGatewayNumPackets = DEFAULT_PING_GATEWAY_NUM_PACKETS;
		mPingGatewayPacketSize = DEFAULT_PING_GATEWAY_PACKET_SIZE;
		mPingInternetAddress = DEFAULT_PING_INTERNET_ADDRESS;
		mPingInternetNumPackets = DEFAULT_PING_INTERNET_NUM_PACKETS;
		setSpeedTestDefaults();
		mApScanNumScans = DEFAULT_AP_SCAN_NUM_SCANS;
	}

	/**
	 * Used both by the full-default path and when the speedtest section is missing. It always
	 * replaces mSpeedTestConfig with a new object.
	 */
	private void setSpeedTestDefaults() {
		mSpeedTestConfig = new SpeedTestConfig();
		mSpeedTestConfig.name = DEFAULT_SPEEDTEST_SERVER_NAME;
		mSpeedTestConfig.server = DEFAULT_SPEEDTEST_SERVER_ADDRESS;
		mSpeedTestConfig.path = DEFAULT_SPEEDTEST_PATH;
		mSpeedTestConfig.url_share = DEFAULT_SPEEDTEST_URL_SHARE;
		mSpeedTestConfig.url_download = DEFAULT_SPEEDTEST_URL_DOWNLOAD;
		mSpeedTestConfig.url_upload = DEFAULT_SPEEDTEST_URL_UPLOAD;
		mSpeedTestConfig.url_ping = DEFAULT_SPEEDTEST_URL_PING;
		mSpeedTestConfig.url_getip = DEFAULT_SPEEDTEST_URL_GET_IP;
		mSpeedTestConfig.telemetry = DEFAULT_SPEEDTEST_TELEMETRY;
	}
}
