/*
 * getBytes calls the subclass's fallbackBytes on every read when no bytes were given, so the
 * fallback result is never cached.
 */
package app.payload;

/** Holds bytes; a holder given none hands out its fallback bytes instead. */
public abstract class BytesHolder {
    private final byte[] bytes;

    protected BytesHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] fallbackBytes();

    public final byte[] getBytes() {
        return this.bytes != null ? this.bytes : fallbackBytes();
    }
}
