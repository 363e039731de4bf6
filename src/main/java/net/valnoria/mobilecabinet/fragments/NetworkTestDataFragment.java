/*
 * Shows one NetworkTestInfo in a read-only dialog. The info travels in the fragment arguments.
 * onCreateDialog turns it into upload JSON with NetworkTestInfo.getJSONString, takes the first
 * entry of that JSON's "list" array and fills each text view from it. Any part that is missing
 * falls back to one shared no-data text. pingSummary cuts raw ping output down to its statistics
 * lines.
 */
package net.valnoria.mobilecabinet.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Collections;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.NetworkTestInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog with the results of a finished network test: addresses, the ping statistics, the speed
 * test figures and the access points seen.
 */
public class NetworkTestDataFragment extends DialogFragment {

    private static final String KEY_INFO = "info";

    /**
     * Used when the dialog is re-created with no arguments to the constructor; the info then comes
     * back from the arguments set by the other constructor.
     */
    public NetworkTestDataFragment() {
    }

    public NetworkTestDataFragment(NetworkTestInfo info) {
        // Kept in the arguments, so a re-created dialog still has it.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_INFO, info);
        setArguments(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_network_test_data, null);

        // NetworkTestInfo shows its values only in its upload form, so they are read from there.
        JSONObject data = new JSONObject();
        // With no arguments or no info, data stays an empty object, so every field below shows the
        // no-data text.
        NetworkTestInfo info = (getArguments() != null) ? getArguments().getParcelable(KEY_INFO) : null;
        if (info != null) {
            String json = NetworkTestInfo.getJSONString(getContext(), Collections.singletonList(info));
            if (json != null) {
                try {
                    // Only entry 0 is read, because a one-element list was passed in. If parsing
                    // fails, data keeps its earlier value, the empty object.
                    data = new JSONObject(json).getJSONArray("list").getJSONObject(0);
                } catch (JSONException ignored) {
                }
            }
        }

        // optString returns this fallback when a key is absent, so a missing address shows the
        // no-data text.
        final String noData = getString(R.string.nettest_data_no_data);
        ((TextView)view.findViewById(R.id.ip_address)).setText(
                getString(R.string.nettest_data_ip, data.optString("ip", noData)));
        ((TextView)view.findViewById(R.id.gateway)).setText(
                getString(R.string.nettest_data_gateway, data.optString("gateway", noData)));
        ((TextView)view.findViewById(R.id.gateway_ping)).setText(
                pingSummary(data.optJSONArray("gateway_ping"), noData));
        ((TextView)view.findViewById(R.id.internet_ping)).setText(
                pingSummary(data.optJSONArray("internet_ping"), noData));

        JSONObject speed = data.optJSONObject("speedtest");
        String speedText = noData;
        if (speed != null) {
            // For a missing key, optDouble gives NaN, so a speed object that lacks one figure
            // prints NaN there and not the no-data text.
            speedText = getString(R.string.nettest_data_ping, speed.optDouble("ping"), speed.optDouble("jitter"))
                    + "\n" + getString(R.string.nettest_data_download, speed.optDouble("download"))
                    + "\n" + getString(R.string.nettest_data_upload, speed.optDouble("upload"));
            // These optional lines are added only when their key is present.
            if (speed.has("ipInfo")) {
                speedText += "\n" + getString(R.string.nettest_data_ip_info, speed.optString("ipInfo"));
            }
            if (speed.has("share_url")) {
                speedText += "\n" + getString(R.string.nettest_data_share_url, speed.optString("share_url"));
            }
        }
        ((TextView)view.findViewById(R.id.speed)).setText(speedText);

        JSONObject apScan = data.optJSONObject("apscan");
        JSONArray apList = (apScan != null) ? apScan.optJSONArray("list") : null;
        StringBuilder aps = new StringBuilder();
        if (apList != null) {
            // Each access point becomes one line, and the lines are joined by newlines with none
            // at the end. A connected point gets the extra marker added to its own line.
            for (int i = 0; i < apList.length(); i++) {
                JSONObject ap = apList.optJSONObject(i);
                if (aps.length() > 0) {
                    aps.append('\n');
                }
                aps.append(getString(R.string.nettest_data_ap, ap.optString("ssid"), ap.optString("bssid"),
                        ap.optInt("level"), ap.optInt("frequency")));
                if (ap.optBoolean("connected")) {
                    aps.append(getString(R.string.nettest_data_ap_connected));
                }
            }
        }
        ((TextView)view.findViewById(R.id.access_points)).setText((aps.length() > 0) ? aps : noData);

        // The OK button has no listener, so pressing it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.nettest_data_title)
                .setView(view)
                .setPositiveButton(R.string.text_ok, null);
        return builder.create();
    }

    /**
     * The statistics lines that follow ping's "--- ... ---" line, or all lines without it.
     */
    private static String pingSummary(JSONArray lines, String noData) {
        if (lines == null) {
            return noData;
        }
        // The loop has no break, so the last line starting with "---" wins. For example, with
        // [PING, reply, reply, "--- host ping statistics ---", "3 packets transmitted...", "rtt
        // min/avg/max..."], first becomes 4 and the last two lines are kept. With no such line,
        // first stays 0 and every line is kept.
        int first = 0;
        for (int i = 0; i < lines.length(); i++) {
            if (lines.optString(i).startsWith("---")) {
                first = i + 1;
            }
        }
        StringBuilder summary = new StringBuilder();
        for (int i = first; i < lines.length(); i++) {
            if (summary.length() > 0) {
                summary.append('\n');
            }
            summary.append(lines.optString(i));
        }
        // An empty array, or a "---" line at the very end, leaves nothing to show, so the no-data
        // text is returned.
        return (summary.length() > 0) ? summary.toString() : noData;
    }
}
