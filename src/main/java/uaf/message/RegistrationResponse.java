/*
 * Data-only holder with public fields and no behaviour, built to answer a registration request.
 */
package uaf.message;

/**
 * UAF RegistrationResponse: the request's header, the Base64url FinalChallengeParams and the
 * assertions.
 */
public class RegistrationResponse {
    public OperationHeader header;
    public String fcParams;
    public AssertionInfo[] assertions;
}
