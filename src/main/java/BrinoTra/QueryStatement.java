/*
 * Exposes a statement's request and whether it runs as a native query.
 */
package BrinoTra;

public interface QueryStatement {
    StatementRequest getRequest();
    boolean isNativeQuery();
}
