/*
 * Same as the primary variant: fallback bytes come from ByteCodec encoding an empty string.
 */
package app.payload;

final class EmptyBytesSecondary extends BytesHolder {
    EmptyBytesSecondary(byte[] bytes) {
        super(bytes);
    }

    @Override
    protected final byte[] fallbackBytes() {
        return ByteCodec.toBytes("");
    }
}
