/*
 * Carries the protocol version for an open-session call and an optional, mutable configuration
 * map.
 */
package BrinoTra;

import java.util.Map;

public class OpenSessionRequest {
    public final ProtocolVersion protocolVersion;
    public Map<String, String> configuration;

    public OpenSessionRequest(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
