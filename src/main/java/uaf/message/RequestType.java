/*
 * Enumerates the three ASM operations a RequestMessage can name; Gson matches them by constant
 * name.
 */
package uaf.message;

/**
 * ASM request types; the names are the "requestType" values.
 */
public enum RequestType {
    Register, Authenticate, Deregister
}
