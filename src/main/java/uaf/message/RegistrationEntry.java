/*
 * Pairs the message header with the AuthKeyInfo entries that name each registration to remove.
 */
package uaf.message;

import auth.AuthKeyInfo;

/**
 * UAF DeregistrationRequest from the server: the registrations (AAID and key ID) to remove.
 */
public class RegistrationEntry {
    public OperationHeader header;
    public AuthKeyInfo[] authenticators;
}
