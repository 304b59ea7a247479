/*
 * Checked exception whose message is "error " plus the code, so errorCode 7 reads "error 7".
 */
package auth;

/**
 * An SDK failure carrying the status code that is reported to the listener.
 */
public class AuthException extends Exception {
    public final short errorCode;

    public AuthException(short errorCode) {
        super("error " + errorCode);
        this.errorCode = errorCode;
    }
}
