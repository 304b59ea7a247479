/*
 * Dagger factory that builds a new CacheStore on each get call, reading all three providers again
 * every time, so no instance is cached here.
 */
package app.cache.provider;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class CacheProviderFactory implements Factory<CacheStore> {
    private final Provider<Context> contextProvider;
    private final Provider<String> stringProvider;
    private final Provider<Integer> intProvider;

    public CacheProviderFactory(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    public static CacheProviderFactory create(Provider<Context> contextProvider, Provider<String> stringProvider, Provider<Integer> intProvider) {
        return new CacheProviderFactory(contextProvider, stringProvider, intProvider);
    }

    /**
     * Static entry point that lets generated code build a CacheStore without a factory instance.
     */
    public static CacheStore createCache(Context context, String name, int value) {
        return new CacheStore(context, name, value);
    }

    @Override
    public CacheStore get() {
        // The Integer from intProvider is auto-unboxed here, so a null value throws
        // NullPointerException.
        return createCache(this.contextProvider.get(), this.stringProvider.get(), this.intProvider.get());
    }
}
