/*
 * Stand-in for the platform (not the real kd.bos API): the rows of a query, read once from the
 * current position.
 */
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** A new DataSet over the rows not yet read. */
    public DataSet copy() {
        return new DataSet(rows.subList(position, rows.size()));
    }

    /** Rows not yet read whose field is not null; distinct counts each value once. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row row : rows.subList(position, rows.size())) {
            Object v = row.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
