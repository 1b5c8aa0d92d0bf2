package BrinoTra;

/**
 * Table metadata kept for a session's statements.
 */
public class MetadataCache {
}
