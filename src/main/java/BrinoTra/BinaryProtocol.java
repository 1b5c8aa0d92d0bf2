/*
 * A Thrift binary protocol over this package's Transport, passing the strict read and write flags
 * through unchanged.
 */
package BrinoTra;

import org.apache.thrift.protocol.TBinaryProtocol;

public class BinaryProtocol extends TBinaryProtocol {
    public BinaryProtocol(Transport transport, boolean strictRead, boolean strictWrite) {
        super(transport, strictRead, strictWrite);
    }
}
