/*
 * Plain data holder filled before an authentication; AuthResponder reads finalChallenge and the
 * first transaction.
 */
package uaf.asm;

import auth.AuthKeyInfo;
import uaf.message.Transaction;

/**
 * ASM Authenticate request arguments: the application, the final challenge, the keys the server
 * accepts and the transactions to confirm (either may be null).
 */
public class AuthRequest {
    public String appId;
    public String finalChallenge;
    public AuthKeyInfo[] keyInfos;
    public Transaction[] transaction;
}
