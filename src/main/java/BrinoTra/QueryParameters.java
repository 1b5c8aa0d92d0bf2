/*
 * Keeps parameters in the order they were added, so the n-th add is read back by get(n-1). get
 * throws IndexOutOfBoundsException for a position never added.
 */
package BrinoTra;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a statement's ? parameters, by position.
 */
public class QueryParameters {
    private final List<QueryParameter> items = new ArrayList<QueryParameter>();

    public void add(QueryParameter parameter) {
        items.add(parameter);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public QueryParameter get(int index) {
        return items.get(index);
    }
}
