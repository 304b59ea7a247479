/*
 * Two parallel lookup tables that the authenticators index together, so any entry must be added,
 * removed or reordered in both arrays at the same position.
 */
package config;

/**
 * Authenticator names and their AAID codes, aligned by index: the code at index i is the AAID
 * suffix ("0042#" + code) and the key alias suffix of the authenticator at index i, whose
 * AuthProvider type is i + 1.
 */
public abstract class Constants {
    public static final String[] AUTHENTICATORS = {"FINGERPRINT", "FACE", "PATTERN", "PINCODE"};
    public static final String[] AAID_CODES = {"0201", "0202", "0203", "0204"};
}
