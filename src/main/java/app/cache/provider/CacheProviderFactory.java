package app.cache.provider;

import android.content.Context;
import inject.Provider2;
import supplier.CacheSupplier;

/**
 * Builds a new CacheStore on each get() call. The context, name and int value are read from the
 * three providers at the moment of that call.
 */
public final class CacheProviderFactory implements CacheSupplier {
    private final Provider2 contextProvider;
    private final Provider2 stringProvider;
    private final Provider2 intProvider;

    public CacheProviderFactory(Provider2 contextProvider, Provider2 stringProvider, Provider2 intProvider) {
        this.contextProvider = contextProvider;
        this.stringProvider = stringProvider;
        this.intProvider = intProvider;
    }

    public static CacheProviderFactory create(Provider2 contextProvider, Provider2 stringProvider, Provider2 intProvider) {
        return new CacheProviderFactory(contextProvider, stringProvider, intProvider);
    }

    public static CacheStore createCache(Context context, String name, int value) {
        return new CacheStore(context, name, value);
    }

    @Override
    public CacheStore get() {
        // Unboxing throws NullPointerException if the int provider yields null. A value that is
        // not an Integer fails the cast.
        return createCache((Context) this.contextProvider.get(), (String) this.stringProvider.get(), ((Integer) this.intProvider.get()).intValue());
    }
}
