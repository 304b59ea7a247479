/*
 * Encodes text as UTF-8 bytes; a null text throws NullPointerException.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

final class ByteCodec {
    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
