/*
 * Plain holder serialised as JSON; fields left null are omitted by Gson.
 */
package uaf;

/**
 * UAF ChannelBinding: the TLS channel data the client saw (all optional).
 */
public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
