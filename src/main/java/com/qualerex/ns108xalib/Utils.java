package com.qualerex.ns108xalib;

import java.io.UnsupportedEncodingException;

/**
 * Byte helpers for the device's records: numbers are little-endian, names UTF-16LE.
 */
public class Utils {

    /** The UTF-16 little-endian byte-order mark. */
    public static final byte[] LITTLE_ENDIAN = {(byte) 0xFF, (byte) 0xFE};

    /** Reads the bytes as an unsigned little-endian number, least significant byte first. */
    public static long bytes2Long(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** True when Java's "UNICODE" encoder already writes little-endian data after an FF FE mark. */
    public static boolean checkUnicodeHeader() {
        try {
            byte[] probe = "a".getBytes("UNICODE");
            return probe.length >= 2 && probe[0] == LITTLE_ENDIAN[0] && probe[1] == LITTLE_ENDIAN[1];
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /** Swaps each byte pair, the mark included: FE FF 00 61 becomes FF FE 61 00. */
    public static byte[] bigToLittleEndian(byte[] data) {
        byte[] result = data.clone();
        for (int i = 0; i + 1 < result.length; i += 2) {
            result[i] = data[i + 1];
            result[i + 1] = data[i];
        }
        return result;
    }
}
