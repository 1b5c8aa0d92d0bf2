/*
 * Decodes a row-oriented Thrift row set into one Object array per row. Each cell is boxed as a
 * Boolean, Byte, Short, Integer, Long, Double or String. decode overrides the HiveResultSet hook.
 */
package BrinoTra;

import org.apache.hive.service.rpc.thrift.TColumnValue;
import org.apache.hive.service.rpc.thrift.TRow;
import org.apache.hive.service.rpc.thrift.TRowSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes row-oriented row sets, sent by servers below protocol V6.
 */
public class RowResultSet extends HiveResultSet {

    public RowResultSet(SqlStatement statement, TRowSet rowSet, OperationHandle opHandle, ThriftConnection connection,
                        int pageSize, int resultQueueSize, ResultOptions options, HiveDataContext context) throws Exception {
        // Only the row set, handle, connection and page size are passed on to HiveResultSet.
        super(rowSet, opHandle, connection, pageSize);
    }

    @Override
    protected List<Object[]> decode(TRowSet rowSet) {
        List<Object[]> rows = new ArrayList<Object[]>();
        // A row set with no rows list yields an empty list rather than failing.
        if (rowSet.getRows() == null) {
            return rows;
        }
        for (TRow row : rowSet.getRows()) {
            // The array length comes from each row's own value count, not from a column count.
            Object[] values = new Object[row.getColValsSize()];
            for (int i = 0; i < values.length; i++) {
                TColumnValue cv = row.getColVals().get(i);
                // The union's set field picks the typed value; a value whose isSetValue flag is
                // off decodes to null, which stands for SQL NULL.
                switch (cv.getSetField()) {
                    case BOOL_VAL: values[i] = cv.getBoolVal().isSetValue() ? cv.getBoolVal().isValue() : null; break;
                    case BYTE_VAL: values[i] = cv.getByteVal().isSetValue() ? cv.getByteVal().getValue() : null; break;
                    case I16_VAL: values[i] = cv.getI16Val().isSetValue() ? cv.getI16Val().getValue() : null; break;
                    case I32_VAL: values[i] = cv.getI32Val().isSetValue() ? cv.getI32Val().getValue() : null; break;
                    case I64_VAL: values[i] = cv.getI64Val().isSetValue() ? cv.getI64Val().getValue() : null; break;
                    case DOUBLE_VAL: values[i] = cv.getDoubleVal().isSetValue() ? cv.getDoubleVal().getValue() : null; break;
                    // The default case reads the string field, the one union member not listed
                    // above.
                    default: values[i] = cv.getStringVal().isSetValue() ? cv.getStringVal().getValue() : null; break;
                }
            }
            rows.add(values);
        }
        return rows;
    }
}
