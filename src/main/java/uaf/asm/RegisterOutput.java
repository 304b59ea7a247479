/*
 * Plain data holder that RegistrationFlow fills with the assertion and the provider's protocol.
 */
package uaf.asm;

/**
 * ASM Register result: the Base64url registration assertion and its scheme.
 */
public class RegisterOutput {
    public String assertion;
    public String assertionScheme;
}
