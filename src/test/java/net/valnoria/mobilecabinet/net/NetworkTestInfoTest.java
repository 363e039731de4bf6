/*
 * Checks that a network test result survives two round trips unchanged: through the byte record
 * written and read by NetworkTestInfo.Converter, and through a Parcel. Each copy is turned into
 * JSON by getJSONString and compared with the original's JSON as whole strings, so any field lost
 * or altered by either path shows up. One result has every optional block filled; the other has
 * none, to show that a record without them still reads back. A few JSON values are also checked
 * directly, such as the access point count and the location time.
 */
package net.valnoria.mobilecabinet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.valnoria.mobilecabinet.AppTestCase;
import net.valnoria.mobilecabinet.NetworkTestTest;
import net.valnoria.mobilecabinet.speedtest.SpeedTestSummary;

import org.json.JSONObject;
import org.junit.Test;

/** The network test result keeps every field through its queue record and its Parcel. */
public class NetworkTestInfoTest extends AppTestCase {

    /**
     * Two scanned access points, with the first one's BSSID passed as the current one, a network
     * location fix, a full speed test summary and two lists of ping output lines.
     */
    private static NetworkTestInfo fullResult() {
        AccessPointList aps = new AccessPointList();
        aps.updateAPInfo(Arrays.asList(NetworkTestTest.scanResult("Home", "00:11:22:33:44:55", -58, 2412),
                NetworkTestTest.scanResult("Кафе", "66:77:88:99:aa:bb", -77, 5200)), "00:11:22:33:44:55");
        Location location = new Location("network");
        location.setLatitude(59.9386);
        location.setLongitude(30.3141);
        location.setAccuracy(25f);
        location.setTime(1700000000000L);
        aps.updateLocation(location);
        SpeedTestSummary summary = new SpeedTestSummary();
        summary.ipInfo = "10.0.0.2 - private IPv4 access";
        summary.id = "17";
        summary.shareURL = "http://127.0.0.1/results/?id=17";
        summary.pingMsec = 1.25;
        summary.jitterMsec = 0.5;
        summary.downloadMbps = 912.5;
        summary.uploadMbps = 401.75;
        return new NetworkTestInfo(-61, 59.9386, 30.3141, 1700000123456L, "10.0.0.2", "10.0.0.1",
                new ArrayList<>(Arrays.asList("PING 10.0.0.1", "1 packets transmitted, 1 received")),
                new ArrayList<>(Collections.singletonList("64 bytes from 10.0.0.9: icmp_seq=1")),
                summary, aps);
    }

    private String json(NetworkTestInfo info) {
        // The result is wrapped in a one-element list, so it is found at index 0 under "list".
        return NetworkTestInfo.getJSONString(getContext(), Collections.singletonList(info));
    }

    private static NetworkTestInfo throughRecord(NetworkTestInfo info) throws Exception {
        // A fresh Converter writes the record and another reads it, so the read-back cannot lean
        // on state kept from the write.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new NetworkTestInfo.Converter().toStream(info, bytes);
        return new NetworkTestInfo.Converter().from(bytes.toByteArray());
    }

    private static NetworkTestInfo throughParcel(NetworkTestInfo info) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(info, 0);
            // The position is rewound to 0 after writing; otherwise reading would start at the end
            // of the data.
            parcel.setDataPosition(0);
            return parcel.readParcelable(NetworkTestInfo.class.getClassLoader());
        } finally {
            // Recycling in finally returns the Parcel even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void recordAndParcelKeepTheAccessPointsAndTheRest() throws Exception {
        NetworkTestInfo info = fullResult();
        String expected = json(info);
        JSONObject entry = new JSONObject(expected).getJSONArray("list").getJSONObject(0);
        JSONObject apscan = entry.getJSONObject("apscan");
        assertEquals(2, apscan.getJSONArray("list").length());
        assertEquals("network", apscan.getString("provider"));
        // The fix's time was set as 1700000000000 ms and appears here in whole seconds,
        // 1700000000.
        assertEquals(1700000000L, apscan.getLong("location_time"));
        assertEquals(912.5, entry.getJSONObject("speedtest").getDouble("download"), 0);

        // Equal strings mean the record kept every field that reaches the JSON.
        assertEquals(expected, json(throughRecord(info)));
        assertEquals(expected, json(throughParcel(info)));

        // Without the optional blocks, the record still reads back (no speed test, no scan).
        NetworkTestInfo bare = new NetworkTestInfo(-70, 0, 0, 1700000000000L, "10.0.0.3", "0.0.0.0",
                null, null, null, null);
        String bareJson = json(bare);
        // With no scan, the entry has no "apscan" key at all.
        assertFalse(new JSONObject(bareJson).getJSONArray("list").getJSONObject(0).has("apscan"));
        assertEquals(bareJson, json(throughRecord(bare)));
        assertEquals(bareJson, json(throughParcel(bare)));
    }
}
