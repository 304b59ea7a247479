/*
 * Plain data holder that AuthResponder fills after signing.
 */
package uaf.asm;

/**
 * ASM Authenticate result: the Base64url authentication assertion and its scheme.
 */
public class AuthResult {
    public String assertion;
    public String assertionScheme;
}
