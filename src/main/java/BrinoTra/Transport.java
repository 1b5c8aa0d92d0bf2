/*
 * Delegates each transport call to the inner TTransport. Open, read, write and flush pass any
 * TTransportException through convert, so their callers see a TransportException. isOpen, close
 * and getConfiguration cope with a null inner: isOpen reports closed, close does nothing, and
 * getConfiguration returns TConfiguration.DEFAULT. The other calls dereference inner directly.
 * setListener only stores the listener, and nothing in this class reads it.
 */
package BrinoTra;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Wraps the transport that carries the bytes, and turns its failures into TransportException.
 * Subclasses set inner in open().
 */
public class Transport extends TTransport {
    protected TTransport inner;
    protected TransportListener listener;

    public Transport(TTransport inner) {
        this.inner = inner;
    }

    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isOpen() {
        return inner != null && inner.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        try {
            inner.open();
        } catch (TTransportException ex) {
            throw convert(ex);
        }
    }

    @Override
    public void close() {
        if (inner != null) {
            inner.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        try {
            return inner.read(buf, off, len);
        } catch (TTransportException ex) {
            throw convert(ex);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        try {
            inner.write(buf, off, len);
        } catch (TTransportException ex) {
            throw convert(ex);
        }
    }

    @Override
    public void flush() throws TTransportException {
        try {
            inner.flush();
        } catch (TTransportException ex) {
            throw convert(ex);
        }
    }

    @Override
    public TConfiguration getConfiguration() {
        return inner == null ? TConfiguration.DEFAULT : inner.getConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) throws TTransportException {
        // Not routed through convert, so a failure here reaches the caller as whatever
        // TTransportException inner throws.
        inner.updateKnownMessageSize(size);
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) throws TTransportException {
        inner.checkReadBytesAvailable(numBytes);
    }

    /**
     * An exception that is already a TransportException is returned unchanged, so stacked wrappers
     * do not nest it; any other is wrapped with the Util.getErrorMessage text and kept as the
     * cause.
     */
    protected static TransportException convert(TTransportException ex) {
        if (ex instanceof TransportException) {
            return (TransportException) ex;
        }
        return new TransportException(Util.getErrorMessage(ex), ex);
    }
}
