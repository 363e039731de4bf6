/*
 * Turns system connectivity-change broadcasts into three listener callbacks. registerReceiver and
 * unregisterReceiver wrap the Context calls and must be paired on the same context. In onReceive,
 * the no-connectivity extra or a missing active network leads to onDisconnect; a Wi-Fi network
 * leads to onConnectWiFi with the current connection info; any other type leads to
 * onConnectNetwork with a flag saying whether it is slow. Each callback is skipped while the
 * listener is null.
 */
package net.valnoria.mobilecabinet.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import net.valnoria.mobilecabinet.MACKeeper;

public class ConnectivityReceiver extends BroadcastReceiver
{
	public interface Listener
	{
		void onDisconnect();

		void onConnectNetwork(NetworkInfo netInfo, boolean isSlow);

		void onConnectWiFi(WifiInfo wifiInfo);
	}

	private Listener mListener;

	public ConnectivityReceiver(Listener listener)
	{
		mListener = listener;
	}

	public void registerReceiver(@NonNull Context context)
	{
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregisterReceiver(@NonNull Context context)
	{
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			return;
		}

		// Only the presence of the extra is checked, not its boolean value.
		if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
		{
			// No connectivity
			if (mListener != null)
			{
				mListener.onDisconnect();
			}

			return;
		}

		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager the broadcast is dropped and no callback is made.
		if (connMgr == null)
		{
			return;
		}
		final NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (netInfo == null)
		{
			// No connectivity
			if (mListener != null)
			{
				mListener.onDisconnect();
			}

			return;
		}

		// Obtain the MAC address when connected
		if (netInfo.isConnected())
		{
			MACKeeper.obtainMacAddress(context);
		}

		boolean isSlow;
		switch (netInfo.getType())
		{
		case ConnectivityManager.TYPE_WIFI:
			// Not notify if there is no WiFi access
			final WifiManager wifiMgr = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiMgr != null && mListener != null)
			{
				mListener.onConnectWiFi(wifiMgr.getConnectionInfo());
			}
			return;

		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		// The mobile variants, Bluetooth and the dummy type count as slow; every other non-Wi-Fi
		// type, such as Ethernet, counts as fast.
		case ConnectivityManager.TYPE_BLUETOOTH:
		case ConnectivityManager.TYPE_DUMMY:
			isSlow = true;
			break;

		default:
			isSlow = false;
			break;
		}

		if (mListener != null)
		{
			mListener.onConnectNetwork(netInfo, isSlow);
		}
	}
}
