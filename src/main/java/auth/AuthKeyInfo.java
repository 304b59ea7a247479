/*
 * Plain holder with two public String fields and no checks.
 */
package auth;

/**
 * One registered key as the server names it: the authenticator's AAID and the key ID.
 */
public class AuthKeyInfo {
    public String aaid;
    public String keyID;
}
