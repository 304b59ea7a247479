/*
 * Carries one authentication request as plain public fields: its header, challenge, transactions
 * to confirm and policy.
 */
package uaf.message;

/**
 * UAF AuthenticationRequest from the server.
 */
public class OperationEntry {
    public OperationHeader header;
    public String challenge;
    public Transaction[] transaction;
    public Policy policy;
}
