/*
 * Checks that the factory calls its three suppliers again on every get, building a fresh
 * CacheStore each time.
 */
package app.cache.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;

public class CacheProviderFactoryTest {
    @Test
    public void getBuildsANewStoreFromTheProvidersOnEachCall() {
        // A wrapper around null serves only as a distinct instance for the identity check below.
        Context context = new ContextWrapper(null);
        int[] size = {0};
        // The size supplier bumps a one-element array each call, so the first get sees 1 * 1024 =
        // 1024 and the second 2 * 1024 = 2048, showing values are not cached.
        CacheProviderFactory factory = CacheProviderFactory.create(() -> context, () -> "images", () -> ++size[0] * 1024);
        CacheStore first = factory.get();
        CacheStore second = factory.get();
        assertNotSame(first, second);
        assertSame(context, second.context);
        assertEquals("images", second.name);
        assertEquals(1024, first.value);
        assertEquals(2048, second.value);
    }
}
