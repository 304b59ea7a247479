/*
 * Public-field holder for a registration request's header, challenge, username and
 * accepted-authenticator policy.
 */
package uaf.message;

/**
 * UAF RegistrationRequest from the server.
 */
public class RegistrationRequest {
    public OperationHeader header;
    public String challenge;
    public String username;
    public Policy policy;
}
