/*
 * Plain header holder shared by the request, response and deregistration messages in this package;
 * Version keeps the protocol's major and minor numbers as separate integers.
 */
package uaf.message;

/**
 * UAF message header: protocol version, operation ("Reg", "Auth", "Dereg"), application ID (the
 * trusted facets URL) and the server's own data.
 */
public class OperationHeader {
    public Version upv;
    public String op;
    public String appID;
    public String serverData;

    public static class Version {
        public int major;
        public int minor;
    }
}
