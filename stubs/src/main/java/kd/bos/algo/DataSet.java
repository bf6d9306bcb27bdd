package kd.bos.algo;

import java.util.Arrays;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: the rows a query answers, read once.
 */
public class DataSet implements AutoCloseable {
    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObject[] rows) {
        this.rows = Arrays.asList(rows).iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
    }
}
