package uaf.message;

/**
 * UAF AuthenticationResponse: the request's header, the Base64url FinalChallengeParams and the
 * assertions.
 */
public class AuthResponseEntry {
    public OperationHeader header;
    public String fcParams;
    public AssertionInfo[] assertions;
}
