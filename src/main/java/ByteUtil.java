/**
 * Big-endian readers for the data files under /dat (the same byte order as RecordStoreUtil).
 */
public class ByteUtil {

    /**
     * Maps a signed byte to 0..255. For example, -1 becomes 255.
     */
    public static int toUnsigned(byte a) {
        if (a < 0) {
            return 256 + a;
        }
        return a;
    }

    /**
     * Big-endian 4-byte int: b[off] is the high byte. It needs 4 bytes from off.
     */
    public static int readInt(byte b[], int off) {
        return (toUnsigned(b[0 + off]) << 24) |
               (toUnsigned(b[1 + off]) << 16) |
               (toUnsigned(b[2 + off]) << 8) |
                toUnsigned(b[3 + off]);
    }

    /**
     * Big-endian 2-byte value, returned signed: bytes 0x01 and 0xFF give 511, 0xFF 0xFF gives -1.
     */
    public static short readShort(byte b[], int off) {
        int a = (toUnsigned(b[0 + off]) << 8) |
                 toUnsigned(b[1 + off]);
        return (short) a;
    }
}
