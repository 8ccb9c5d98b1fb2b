package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.interceptor.Session;

/**
 * Collects batch SQL of a command and runs it on the workflow database when the command context
 * flushes.
 */
public class DbSqlSession implements Session {

	protected List<BatchSQLInfo> batchSQLInfos = new ArrayList<>();

	public void addBatchSQLInfo(BatchSQLInfo info) {
		if (info != null) {
			batchSQLInfos.add(info);
		}
	}

	@Override
	public void flush() {
		List<BatchSQLInfo> infos = batchSQLInfos;
		batchSQLInfos = new ArrayList<>();
		for (BatchSQLInfo info : infos) {
			List<Object[]> params = info.getParams();
			for (int start = 0; start < params.size(); start += info.getBatchSize()) {
				int end = Math.min(params.size(), start + info.getBatchSize());
				DB.executeBatch(DBRoute.workflow, info.getSql(), new ArrayList<>(params.subList(start, end)));
			}
		}
	}

	@Override
	public void close() {
		batchSQLInfos.clear();
	}
}
