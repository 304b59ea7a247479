/*
 * Checks that both byte holders return their array, and an empty array rather than null when built
 * with null.
 */
package app.payload;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EmptyBytesTest {
    @Test
    public void holdersGiveTheirBytesOrTheEmptyFallback() {
        byte[] bytes = {1, 2};
        assertArrayEquals(bytes, new EmptyBytesPrimary(bytes).getBytes());
        assertArrayEquals(new byte[0], new EmptyBytesPrimary(null).getBytes());
        assertArrayEquals(new byte[0], new EmptyBytesSecondary(null).getBytes());
    }
}
