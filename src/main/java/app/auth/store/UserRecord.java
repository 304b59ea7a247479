package app.auth.store;

import com.google.gson.Gson;

public final class UserRecord {
    public String failCount;
    public String salt;
    public String uniqueId;
    public String userData;

    /**
     * Serialises all four public fields through Gson, salt and userData included.
     */
    @Override
    public final String toString() {
        return new Gson().toJson(this);
    }
}
