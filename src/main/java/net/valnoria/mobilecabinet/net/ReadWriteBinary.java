/*
 * Encodes ints, longs and doubles in big-endian byte order, and strings as a 4-byte length
 * followed by UTF-8 bytes, for the queue record converters. Writers fill the start of a caller's
 * buffer or stream. Readers take an absolute offset, and readString also returns the offset after
 * the string so callers can chain reads through a record.
 */
package net.valnoria.mobilecabinet.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * This class keeps static methods for encoding/decoding data for writing to queue file
 */
class ReadWriteBinary {

    static final int INT_SIZE = 4;
    static final int DOUBLE_SIZE = 8;
    static final int LONG_SIZE = 8;

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    static final class StrResult {
        String s;
        int offset;

        StrResult(String aValue, int aOffset) {
            s = aValue;
            offset = aOffset;
        }
    }

    /**
     * Stores the raw IEEE 754 bit pattern, so infinities and NaN round-trip through readDouble.
     */
    static void writeDouble(byte buf[], double val) {
        long avalue = Double.doubleToLongBits(val);
        writeLong(buf, avalue);
    }

    static double readDouble(byte[] buf, int ofs) {
        long avalue = readLong(buf, ofs);
        return Double.longBitsToDouble(avalue);
    }

    /**
     * Always fills buf[0..7], so buf must hold at least 8 bytes; e.g. 258 ends in bytes 01 02.
     */
    static void writeLong(byte buf[], long val) {
        for (int i = 0; i < LONG_SIZE; i++) {
            buf[i] = (byte)((val >> (8*(LONG_SIZE-1-i))) & 0xFF);
        }
    }

    static long readLong(byte[] buf, int ofs) {
        long ip = ((long)(buf[ofs]&0xFF)<<56) +
                ((long)(buf[ofs+1]&0xFF)<<48) +
                ((long)(buf[ofs+2]&0xFF)<<40) +
                ((long)(buf[ofs+3]&0xFF)<<32) +
                ((long)(buf[ofs+4]&0xFF)<<24) +
                ((long)(buf[ofs+5]&0xFF)<<16) +
                ((long)(buf[ofs+6]&0xFF)<<8) +
                ((long)(buf[ofs+7]&0xFF));
        return ip;
    }

    /**
     * Most significant byte first: 258 becomes 00 00 01 02 in buf[0..3].
     */
    static void writeInt(byte buf[], int val) {
        for (int i = 0; i < INT_SIZE; i++) {
            buf[i] = (byte)((val >> (8*(INT_SIZE-1-i))) & 0xFF);
        }
    }

    static int readInt(byte[] buf, int ofs) {
        int ip = ((buf[ofs]&0xff)<<24) +
                ((buf[ofs+1]&0xff)<<16) +
                ((buf[ofs+2]&0xff)<<8) +
                ((buf[ofs+3]&0xff) << 0);
        return ip;
    }

    static void writeString(OutputStream bytes, String value) throws IOException {
        byte[] buf = new byte[INT_SIZE];
        // null and "" are both written as length 0, so both read back as null.
        if (value == null) {
            ReadWriteBinary.writeInt(buf, 0);
            bytes.write(buf);
        } else {
            byte[] enc = value.getBytes(UTF8_CHARSET);
            // The prefix counts encoded bytes, not characters: "é" takes 2 bytes.
            ReadWriteBinary.writeInt(buf, enc.length);
            bytes.write(buf);
            if (enc.length > 0) {
                bytes.write(enc);
            }
        }
    }

    /**
     * E.g. "ab" at offset 28: its length 2 sits at 28..31, the text at 32..33, and the returned
     * offset is 34.
     */
    static StrResult readString(byte[] source, int ofs) {
        int num = ReadWriteBinary.readInt(source, ofs);
        ofs += ReadWriteBinary.INT_SIZE;
        String value = null;
        if (num != 0) {
            value = new String(source, ofs, num, UTF8_CHARSET);
            ofs += num;
        }
        return new StrResult(value, ofs);
    }

}
