/*
 * Plain data holder; RegistrationFlow hashes finalChallenge and signs under userName.
 */
package uaf.asm;

/**
 * ASM Register request arguments: the application, the account to register and the final
 * challenge (the Base64url FinalChallengeParams).
 */
public class RegisterInput {
    public String appId;
    public String userName;
    public String finalChallenge;
}
