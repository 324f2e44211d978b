package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    // Reads the stream to its end; the buffer starts at the given size and doubles as needed
    public static final byte[] readBytes(InputStream in, int initialSize) throws IOException {
        // A size of zero or less starts at 1024 bytes
        byte[] buf = new byte[initialSize > 0 ? initialSize : 1024];
        int len = 0;
        int n;
        while ((n = in.read(buf, len, buf.length - len)) != -1) {
            len += n;
            // A full buffer doubles, so read() always has room: 1024 becomes 2048. The result is
            // trimmed to the bytes read
            if (len == buf.length) {
                byte[] bigger = new byte[buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, len);
                buf = bigger;
            }
        }
        byte[] result = new byte[len];
        System.arraycopy(buf, 0, result, 0, len);
        return result;
    }
}
