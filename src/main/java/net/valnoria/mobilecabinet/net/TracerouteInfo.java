/*
 * Holds the result of one traceroute: the target host and address, the hop limit, the packet size,
 * and an ordered list of hops, each with its list of probe replies. from() rebuilds an instance
 * from a byte buffer and toStream() writes the same layout back, both using the string, int and
 * double helpers of ReadWriteBinary, so the two must change together. toJSONObject() turns the
 * same tree into JSON, keeping hops and probes in insertion order.
 */
package net.valnoria.mobilecabinet.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracerouteInfo extends ReadWriteBinary {
    /**
     * One reply at a given TTL; error and msec are stored as given, with no check that one
     * excludes the other.
     */
    static class Probe {
        String host;
        String address;
        String error;
        double msec;

        Probe(String host, String address, String error, double msec) {
            this.host = host;
            this.address = address;
            this.error = error;
            this.msec = msec;
        }
    }

    /**
     * All probes sent with one TTL value; probes keeps the order in which addProbe was called.
     */
    static class Hop {
        final int ttl;
        final List<Probe> probes;

        Hop(int ttl) {
            this.ttl = ttl;
            probes = new ArrayList<>();
        }

        void addProbe(String host, String address, String error, double msec) {
            probes.add(new Probe(host, address, error, msec));
        }
    }

    private final String mHost;
    private final String mAddress;
    private final int mNumHopsMax;
    private final int mPacketSize;
    private final List<Hop> mHops;

    TracerouteInfo(String host, String address, int numHopsMax, int packetSize) {
        mHost = host;
        mAddress = address;
        mNumHopsMax = numHopsMax;
        mPacketSize = packetSize;
        mHops = new ArrayList<>();
    }

    /**
     * Appends in call order, so the hop list follows the order in the buffer rather than being
     * sorted by ttl.
     */
    private Hop addHop(int ttl) {
        Hop h = new Hop(ttl);
        mHops.add(h);
        return h;
    }

    JSONObject toJSONObject() {
        try {
            JSONArray hops_array = new JSONArray();
            JSONObject hop;
            for (Hop h: mHops) {
                JSONArray probes_array = new JSONArray();
                JSONObject probe;
                for (Probe p: h.probes) {
                    probe = new JSONObject();
                    probe.put("host", p.host);
                    probe.put("address", p.address);
                    probe.put("error", p.error);
                    // msec becomes a string with three decimals and a dot separator whatever the
                    // device locale, e.g. 12.3456 becomes "12.346".
                    probe.put("msec", String.format(Locale.US, "%.3f", p.msec));
                    probes_array.put(probe);
                }
                hop = new JSONObject();
                hop.put("ttl", h.ttl);
                hop.put("probes", probes_array);
                hops_array.put(hop);
            }
            JSONObject result = new JSONObject();
            result.put("host", mHost);
            result.put("address", mAddress);
            result.put("num_hops_max", mNumHopsMax);
            result.put("packet_size", mPacketSize);
            result.put("hops", hops_array);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads fields in exactly the order toStream writes them. Strings report their own end offset,
     * while each int takes 4 bytes and each double 8; the final offset stays local and is not
     * returned to the caller.
     */
    static TracerouteInfo from(byte[] buf, int offset) {
        StrResult r;
        r = readString(buf, offset);
        offset = r.offset;
        String host = r.s;
        r = readString(buf, offset);
        offset = r.offset;
        String address = r.s;
        int num_hops_max = readInt(buf, offset);
        offset += 4;
        int packet_size = readInt(buf, offset);
        offset += 4;

        TracerouteInfo info = new TracerouteInfo(host, address, num_hops_max, packet_size);

        // Counts are used as read; a zero or negative count skips its loop and yields no hops or
        // probes.
        int hops_count = readInt(buf, offset);
        offset += 4;
        for (int i = 0; i < hops_count; i++) {
            int ttl = readInt(buf, offset);
            offset += 4;
            Hop h = info.addHop(ttl);
            int probes_count = readInt(buf, offset);
            offset += 4;
            for (int j = 0; j < probes_count; j++) {
                r = readString(buf, offset);
                offset = r.offset;
                String phost = r.s;
                r = readString(buf, offset);
                offset = r.offset;
                String paddress = r.s;
                r = readString(buf, offset);
                offset = r.offset;
                String error = r.s;
                double msec = readDouble(buf, offset);
                offset += 8;
                h.addProbe(phost, paddress, error, msec);
            }
        }
        return info;
    }

    void toStream(OutputStream wr) throws IOException {
        // One 8-byte scratch buffer serves both ints, of which only the first 4 bytes are written
        // out, and doubles, which are written whole.
        byte[] buf = new byte[8];

        writeString(wr, mHost);
        writeString(wr, mAddress);
        writeInt(buf, mNumHopsMax);
        wr.write(buf, 0, 4);
        writeInt(buf, mPacketSize);
        wr.write(buf, 0, 4);

        writeInt(buf, mHops.size());
        wr.write(buf, 0, 4);
        for (Hop h: mHops) {
            writeInt(buf, h.ttl);
            wr.write(buf, 0, 4);
            writeInt(buf, h.probes.size());
            wr.write(buf, 0, 4);
            for (Probe p: h.probes) {
                writeString(wr, p.host);
                writeString(wr, p.address);
                writeString(wr, p.error);
                writeDouble(buf, p.msec);
                // Writes all 8 bytes, matching the offset += 8 step in from().
                wr.write(buf);
            }
        }
    }
}
