/*
 * Two-string data holder; an authentication request carries an array of these.
 */
package uaf.message;

/**
 * A transaction to confirm: its content type and the Base64url content.
 */
public class Transaction {
    public String contentType;
    public String content;
}
