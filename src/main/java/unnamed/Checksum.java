/*
 * Computes a CRC-32 over a byte range, building its 256-entry lookup table on the first call and
 * reusing it after that.
 */
package unnamed;

public final class Checksum {
    private static int[] table = null;

    // The CRC-32 of PNG chunks (polynomial 0xEDB88320) over length bytes from offset
    public static final int crc(byte[] data, int offset, int length) {
        if (table == null) {
            table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
        }
        int c = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The mask keeps the index in 0..255, although the byte is sign-extended.
            c = table[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return c ^ 0xFFFFFFFF;
    }
}
