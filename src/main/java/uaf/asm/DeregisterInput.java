/*
 * Plain data holder for a deregistration call; both values are strings.
 */
package uaf.asm;

/**
 * ASM Deregister request arguments: the application and the key to remove.
 */
public class DeregisterInput {
    public String appId;
    public String keyId;
}
