/*
 * Plain holder with public String fields and no logic; every value, counters included, is text, so
 * callers parse and check it themselves.
 */
package app.auth.store;

/**
 * One row of user_reg in UafDatabase: the encrypted uid (uniqueId), the AAID, the account, the
 * encrypted sign counter (count) and fail counter, the salt and the IV of the uid's cipher.
 */
public class AuthRecord {
    public String type;
    public String uniqueId;
    public String aaId;
    public String appId;
    public String userName;
    public String count;
    public String failCount;
    public String salt;
    public String iv;
}
