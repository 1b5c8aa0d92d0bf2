/*
 * Wraps a Thrift protocol version. Instances can only be made from a numeric value through
 * findByValue.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TProtocolVersion;

public class ProtocolVersion {
    public final TProtocolVersion version;

    private ProtocolVersion(TProtocolVersion version) {
        this.version = version;
    }

    public static ProtocolVersion findByValue(int value) {
        TProtocolVersion v = TProtocolVersion.findByValue(value);
        // Returns null for a number Thrift does not recognise, rather than throwing.
        return v == null ? null : new ProtocolVersion(v);
    }
}
