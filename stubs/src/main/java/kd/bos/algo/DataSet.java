// Stand-in for the host platform: rows read from the database, iterated once (kept in memory here).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    RowMeta getRowMeta();

    boolean isEmpty();

    int count(String field, boolean distinct);

    DataSet copy();

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet join(DataSet other);

    DataSet select(String... fields);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet distinct();

    HashTable toHashTable(String keyField);

    /** Rows meeting an SQL condition on the fields. */
    DataSet where(String condition);

    /** Rows meeting an SQL condition; words of the condition named in params are its values. */
    DataSet where(String condition, java.util.Map<String, Object> params);

    DataSet limit(int start, int count);

    /** Joins each row with the row of the table whose key equals the row's leftField. */
    JoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean leftJoin);
}
