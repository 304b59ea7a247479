/*
 * Immutable holder set once by its constructor; its three fields are visible only inside
 * app.cache.provider.
 */
package app.cache.provider;

import android.content.Context;

public final class CacheStore {
    final Context context;
    final String name;
    final int value;

    public CacheStore(Context context, String name, int value) {
        this.context = context;
        this.name = name;
        this.value = value;
    }
}
