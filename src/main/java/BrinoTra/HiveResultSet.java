package BrinoTra;

import org.apache.hive.service.rpc.thrift.TColumnDesc;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.rpc.thrift.TRowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows held in memory, or read page by page from an operation on the server; subclasses decode
 * the server's row sets.
 */
public class HiveResultSet implements DataResultSet {
    protected ColumnInfo[] columns;
    private List<Object[]> rows;
    private int position = -1;
    private ThriftConnection connection;
    private OperationHandle opHandle;
    private int pageSize;
    private boolean closed;

    public HiveResultSet(ColumnInfo[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    protected HiveResultSet(TRowSet firstPage, OperationHandle opHandle, ThriftConnection connection, int pageSize) throws Exception {
        this.connection = connection;
        this.opHandle = opHandle;
        this.pageSize = pageSize;
        TGetResultSetMetadataResp meta;
        synchronized (connection.getLock()) {
            meta = connection.client.GetResultSetMetadata(new TGetResultSetMetadataReq(opHandle.handle));
        }
        HiveDatabaseConnection.checkStatus(new ResponseStatus(meta.getStatus()), new HiveConnectionConfig());
        List<TColumnDesc> descs = meta.getSchema().getColumns();
        columns = new ColumnInfo[descs.size()];
        for (int i = 0; i < columns.length; i++) {
            TColumnDesc d = descs.get(i);
            String type = d.getTypeDesc().getTypes().get(0).getPrimitiveEntry().getType().name();
            int sqlType = HiveTypes.toSqlType(type.substring(0, type.length() - "_TYPE".length()));
            columns[i] = new ColumnInfo(i, null, null, null, d.getColumnName(), sqlType, 0, 0, 0, true, false,
                    false, true, false, false, false, d.getComment(), null, null);
        }
        rows = firstPage == null ? new ArrayList<Object[]>() : decode(firstPage);
    }

    // Turns one page from the server into rows of Java values.
    protected List<Object[]> decode(TRowSet rowSet) {
        return new ArrayList<Object[]>();
    }

    @Override
    public boolean next() throws Exception {
        while (position + 1 >= rows.size()) {
            if (opHandle == null || closed || rows.isEmpty()) {
                return false;
            }
            FetchResultsRequest req = new FetchResultsRequest(opHandle);
            req.maxRows = pageSize;
            FetchResultsResponse resp;
            synchronized (connection.getLock()) {
                resp = connection.client.fetchResults(req);
            }
            HiveDatabaseConnection.checkStatus(resp.getStatus(), new HiveConnectionConfig());
            rows = decode(resp.getResults());
            position = -1;
        }
        position++;
        return true;
    }

    @Override
    public Object getValue(int index, int sqlType) throws Exception {
        Object v = rows.get(position)[index];
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case Types.VARCHAR:
                return v instanceof byte[] ? Util.bytesToString((byte[]) v) : v.toString();
            case Types.INTEGER:
                return v instanceof Number ? (Object) ((Number) v).intValue() : (Object) Integer.parseInt(v.toString().trim());
            case Types.BIGINT:
                return v instanceof Number ? (Object) ((Number) v).longValue() : (Object) Long.parseLong(v.toString().trim());
            default:
                return v;
        }
    }

    public int findColumn(String name) throws ProviderException {
        for (int i = 0; i < columns.length; i++) {
            if (Util.equalsIgnoreCase(columns[i].getColumnName(), name)) {
                return i;
            }
        }
        throw new ProviderException("HiveDataContext", "The column " + name + " is not in the result.");
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns;
    }

    @Override
    public void close() throws Exception {
        if (opHandle != null && !closed) {
            closed = true;
            synchronized (connection.getLock()) {
                connection.client.closeOperation(new CloseOperationRequest(opHandle));
            }
        }
    }
}
