package BrinoTra;

/**
 * Marks a properties object that wants to follow its transports; the transports keep it.
 */
public interface TransportListener {
}
