package uaf.message;

/**
 * One authenticator assertion of a UAF response: the scheme ("UAFV1TLV") and the Base64url TLV.
 */
public class AssertionInfo {
    public String assertionScheme;
    public String assertion;
}
