/*
 * Turns a column-oriented Thrift row set into row arrays for HiveResultSet. decode walks the
 * columns in order. For each one it reads the value list and null bitmap from the typed field that
 * is set, and fills cell [row][column]. The first column decides how many rows are created. Binary
 * values arrive as ByteBuffers and are copied out as byte arrays.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TColumn;
import org.apache.hive.service.rpc.thrift.TRowSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes column-oriented row sets, sent by servers at protocol V6 and above.
 */
public class ColumnarResultSet extends HiveResultSet {

    public ColumnarResultSet(SqlStatement statement, TRowSet rowSet, OperationHandle opHandle, ThriftConnection connection,
                             int pageSize, int resultQueueSize, ResultOptions options, HiveDataContext context) throws Exception {
        // Only the row set, handle, connection and page size go to HiveResultSet.
        super(rowSet, opHandle, connection, pageSize);
    }

    @Override
    protected List<Object[]> decode(TRowSet rowSet) {
        List<Object[]> rows = new ArrayList<Object[]>();
        List<TColumn> cols = rowSet.getColumns();
        // A null or empty column list gives an empty list, meaning no rows.
        if (cols == null || cols.isEmpty()) {
            return rows;
        }
        for (int c = 0; c < cols.size(); c++) {
            TColumn col = cols.get(c);
            List<?> values;
            byte[] nulls;
            switch (col.getSetField()) {
                case BOOL_VAL: values = col.getBoolVal().getValues(); nulls = col.getBoolVal().getNulls(); break;
                case BYTE_VAL: values = col.getByteVal().getValues(); nulls = col.getByteVal().getNulls(); break;
                case I16_VAL: values = col.getI16Val().getValues(); nulls = col.getI16Val().getNulls(); break;
                case I32_VAL: values = col.getI32Val().getValues(); nulls = col.getI32Val().getNulls(); break;
                case I64_VAL: values = col.getI64Val().getValues(); nulls = col.getI64Val().getNulls(); break;
                case DOUBLE_VAL: values = col.getDoubleVal().getValues(); nulls = col.getDoubleVal().getNulls(); break;
                case STRING_VAL: values = col.getStringVal().getValues(); nulls = col.getStringVal().getNulls(); break;
                // Any set field other than the seven listed is read as binary.
                default: values = col.getBinaryVal().getValues(); nulls = col.getBinaryVal().getNulls(); break;
            }
            for (int r = 0; r < values.size(); r++) {
                // Rows are created only while walking column 0. Later columns write into those
                // rows, so a later column longer than the first makes rows.get(r) throw
                // IndexOutOfBoundsException.
                if (c == 0) {
                    rows.add(new Object[cols.size()]);
                }
                // The bitmap holds bit r % 8 of byte r / 8, lowest bit first. For example, row 10
                // checks byte 1 with mask 4. A missing bitmap, or a row past its end, counts as
                // not null.
                boolean isNull = nulls != null && r / 8 < nulls.length && (nulls[r / 8] & (1 << (r % 8))) != 0;
                Object v = values.get(r);
                if (v instanceof java.nio.ByteBuffer) {
                    // duplicate keeps the original buffer's position unchanged while its remaining
                    // bytes are copied.
                    java.nio.ByteBuffer b = ((java.nio.ByteBuffer) v).duplicate();
                    byte[] bytes = new byte[b.remaining()];
                    b.get(bytes);
                    v = bytes;
                }
                // A null cell stores Java null, whatever placeholder the value list held there.
                rows.get(r)[c] = isNull ? null : v;
            }
        }
        return rows;
    }
}
