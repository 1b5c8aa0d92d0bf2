/*
 * Declares how statement rows are batched: rows are queued with addBatch or addBatchWithParams and
 * sent with executeBatch, and each row's count and error are then read by its index in the queue.
 */
package BrinoTra;

/**
 * Queues statement rows and sends them together.
 */
public interface BatchExecutor {
    BatchExecutor getDelegate() throws Exception;
    void addBatch(QueryStatement query, SqlStatement st) throws Exception;
    void addBatchWithParams(QueryStatement query, SqlStatement st, QueryParameters qp) throws Exception;
    void clearBatch() throws Exception;
    int[] executeBatch() throws Exception;
    int getBatchResult(int record);
    Exception getBatchError(int record);
    int getBatchSize();
}
