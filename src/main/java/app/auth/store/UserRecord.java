package app.auth.store;

import x4.JsonMapper;

public final class UserRecord {
    public String failCount;
    public String salt;
    public String uniqueId;
    public String userData;

    /**
     * Serialises all four public fields through JsonMapper, salt and userData included.
     */
    @Override
    public final String toString() {
        final JsonMapper jsonMapper = new JsonMapper();
        return jsonMapper.toJson(this);
    }
}
