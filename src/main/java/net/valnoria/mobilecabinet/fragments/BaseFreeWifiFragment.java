/*
 * Shared free WiFi page. It shows a coloured bulb and text for signal strength and a short
 * connection line, plus a question button that opens a dialog with the detailed state, IP address,
 * login and RSSI. updateSignalLevelInformation, run from onUpdateState, reads RSSI from
 * WifiManager while connected and passes it to onRssiChange. onRssiChange maps that reading to a
 * colour and a text bucket. ConnectState status drives both the short and the extended wording
 * through getWifiStateDescription. Subclasses must call initBaseView so the bulb and text views
 * exist before any update.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.ConnectState;

public class BaseFreeWifiFragment extends BaseFragment {
  private GradientDrawable mBulbDrawable;
  private TextView mSignalLevelView;
  private TextView mConnectionView;

  @Override
  void initBaseView(View view, Bundle savedInstanceState) {
    super.initBaseView(view, savedInstanceState);
    // The bulb's background must be a GradientDrawable, because onRssiChange recolours it.
    mBulbDrawable = (GradientDrawable)(view.findViewById(R.id.bulb).getBackground());
    mSignalLevelView = (TextView)view.findViewById(R.id.signal_level_text);
    mConnectionView = (TextView)view.findViewById(R.id.connection_text);

    final View questionButton = view.findViewById(R.id.button_question);
    questionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // State is read at click time, so the dialog shows current values.
        ConnectState connectState = mListener.getConnectState();
        String ssid = connectState.getApSSID();
        int status = connectState.getStatus();
        CharSequence message;

        String state = getWifiStateDescription(true, status, ssid);

        switch (status) {
        case ConnectState.DISCONNECTED: // not connected
          message = String.format(Locale.US, "%s.", state);
          break;
        case ConnectState.FREEWIFI: // authorized
          // Trial info is used on a trial or while session time remains. Otherwise an empty login
          // gives plain connect info, and a set login gives info that names it.
          message = addRssiLevel(connectState.isFreeWifiTrial() || connectState.getSessionTimeLeft() != 0 ?
              getString(R.string.freewifi_trial_info, state, MACKeeper.getIpAddress()) :
              (connectState.getLogin().isEmpty() ? getString(R.string.wifi_connect_info, state, MACKeeper.getIpAddress()) :
              getString(R.string.freewifi_connect_info, state, connectState.getLogin(), MACKeeper.getIpAddress())));
          break;
        default:
          message = addRssiLevel(getString(R.string.wifi_connect_info, state, MACKeeper.getIpAddress()));
          break;
        }
        alertUser(R.string.app_name, message);
      }

      private CharSequence addRssiLevel(CharSequence text) {
        int rssi = mListener.getRssi();
        // A reading of 0 appends nothing; for example, -70 appends the rssi_level text filled with
        // -70.
        return (rssi == 0 ? text : text + getString(R.string.rssi_level, rssi));
      }
    });
  }

  private String getWifiStateDescription(boolean extended, int state, String ssid) {
    switch(state) {
    case ConnectState.DISCONNECTED: // not connected
      return getString(extended ? R.string.internet_not_connected : R.string.internet_not_connected_short);
    case ConnectState.OTHER:
    case ConnectState.OTHER_SLOW: // connected to an access point
      // "<unknown ssid>" is the platform's placeholder when the SSID cannot be read, so a generic
      // text replaces it.
      if ("<unknown ssid>".equals(ssid)) {
        return getString(extended ? R.string.connected_to_unknown : R.string.connected_to_unknown_short);
      }
      return getString(extended ? R.string.connected_to : R.string.connected_to_short, ssid);
    case ConnectState.FREEWIFI_UNREADY: // not ready
      return getString(extended ? R.string.freewifi_unready : R.string.freewifi_unready_short);
    case ConnectState.FREEWIFI_AUTH: // not authorized
      return getString(extended ? R.string.freewifi_noauth : R.string.freewifi_noauth_short);
    // Every other status, FREEWIFI included, is described as connected to free WiFi.
    default:
      return getString(extended ? R.string.freewifi_connected : R.string.freewifi_connected_short);
    }
  }

  @Override
  public void onRssiChange(int rssi) {
    int colorId;
    int levelId;

    // Without a listener or a connection the reading is forced to 0, which is the no-signal
    // bucket.
    if (mListener == null || !mListener.getConnectState().hasConnection()) {
      rssi = 0;
    }

    if (rssi == 0) {
      colorId = R.color.colorSignalLevel0;
      levelId = R.string.freewifi_no_signal;
    } else if (rssi < -96) {
      colorId = R.color.colorSignalLevel7;
      levelId = R.string.freewifi_signal_level7;
    } else if (rssi < -86) {
      colorId = R.color.colorSignalLevel6;
      levelId = R.string.freewifi_signal_level6;
    } else if (rssi < -76) {
      colorId = R.color.colorSignalLevel5;
      levelId = R.string.freewifi_signal_level5;
    } else if (rssi < -66) {
      colorId = R.color.colorSignalLevel4;
      levelId = R.string.freewifi_signal_level4;
    } else if (rssi < -56) {
      colorId = R.color.colorSignalLevel3;
      levelId = R.string.freewifi_signal_level3;
    } else if (rssi < -46) {
      colorId = R.color.colorSignalLevel2;
      levelId = R.string.freewifi_signal_level2;
    } else if (rssi < -26) {
      colorId = R.color.colorSignalLevel1;
      levelId = R.string.freewifi_signal_level1;
    } else {
      // A reading of -26 or stronger keeps the level-1 colour but uses the level0 text.
      colorId = R.color.colorSignalLevel1;
      levelId = R.string.freewifi_signal_level0;
    }

    // The view's resources, which a detached fragment no longer has.
    mBulbDrawable.setColor(mSignalLevelView.getResources().getColor(colorId));
    mSignalLevelView.setText(levelId);
  }

  @Override
  public void onUpdateState() {
    updateSignalLevelInformation();
  }

  void updateSignalLevelInformation() {
    if (mListener != null) {
      ConnectState connectState = mListener.getConnectState();
      if (connectState.hasConnection()) {
        Context context = (Context) mListener;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager yields 0, shown as no signal.
        onRssiChange(manager != null ? manager.getConnectionInfo().getRssi() : 0);
      } else {
        onRssiChange(0);
      }

      // The short variant of the description goes into the connection line.
      mConnectionView.setText(getWifiStateDescription(false, connectState.getStatus(), connectState.getApSSID()));
    }
  }
}
