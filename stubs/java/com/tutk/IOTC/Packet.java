// Stand-in for the byte helpers of the vendor's native P2P camera SDK: little-endian ints in the
// request and reply payloads.
package com.tutk.IOTC;

public class Packet {
    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    public static int byteArrayToInt_Little(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
                | (b[offset + 3] & 0xFF) << 24;
    }

    /** Writes v little-endian at offset (used by the stand-ins to build payloads). */
    static void putInt(byte[] b, int offset, int v) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (v >>> (8 * i));
        }
    }

    /** Consecutive little-endian ints. */
    static byte[] ints(int... values) {
        byte[] b = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++) {
            putInt(b, 4 * i, values[i]);
        }
        return b;
    }

    /** Copies up to max - 1 bytes of src to offset, so the field stays NUL-terminated. */
    static void putBytes(byte[] b, int offset, byte[] src, int max) {
        if (src != null) {
            System.arraycopy(src, 0, b, offset, Math.min(src.length, max - 1));
        }
    }

    /** The text of a NUL-terminated field of at most len bytes. */
    static String getString(byte[] b, int offset, int len) {
        int end = offset;
        while (end < offset + len && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, java.nio.charset.StandardCharsets.UTF_8);
    }
}
