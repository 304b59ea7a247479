/*
 * BytesHolder subclass whose fallback bytes are ByteCodec's encoding of an empty string.
 */
package app.payload;

final class EmptyBytesPrimary extends BytesHolder {
    EmptyBytesPrimary(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] fallbackBytes() {
        return ByteCodec.toBytes("");
    }
}
