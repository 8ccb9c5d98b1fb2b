package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement with the parameter rows to run it with, in batches of batchSize rows.
 */
public class BatchSQLInfo {

	private final String sql;
	private final List<Object[]> params;
	private final int batchSize;

	public BatchSQLInfo(String sql, int batchSize) {
		this(sql, new ArrayList<>(), batchSize);
	}

	public BatchSQLInfo(String sql, List<Object[]> params, int batchSize) {
		this.sql = sql;
		// A null list becomes an empty one that addParam can fill.
		this.params = params == null ? new ArrayList<>() : params;
		// A batch size of zero or less falls back to 1000 rows per batch.
		this.batchSize = batchSize <= 0 ? 1000 : batchSize;
	}

	public void addParam(Object[] param) {
		params.add(param);
	}

	public String getSql() {
		return sql;
	}

	public List<Object[]> getParams() {
		return params;
	}

	public int getBatchSize() {
		return batchSize;
	}
}
