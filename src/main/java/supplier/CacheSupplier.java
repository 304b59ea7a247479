package supplier;

import app.cache.provider.CacheStore;

public interface CacheSupplier {
    CacheStore get();
}
