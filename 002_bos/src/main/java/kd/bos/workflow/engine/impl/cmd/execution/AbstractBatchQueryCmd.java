/*
 * Runs one SQL query per batch of ids and feeds every returned row into a result built by the
 * subclass. Execute calls createRet, then getTotal, then createSQL and createParameter for each
 * batch, unions the batch datasets, passes each row to handleResult and ends with afterHandlerRet;
 * the union is closed in every case.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public abstract class AbstractBatchQueryCmd<T> implements Command<T>{
	protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Batch size; as a protected field, subclasses can change it before execute runs.
	 */
	protected int count = 100;

	@Override
	public T execute(CommandContext commandContext) {
		final T ret = createRet();

		// Copying into a list allows slicing by index; a null collection throws here, outside the
		// try block, so it is not wrapped in KDBizException.
		List<String> billIds = new ArrayList<String>(getTotal());

		final int billCount = billIds.size();

		// Ceiling division: 250 ids with count 100 give 3 batches covering 0-100, 100-200 and
		// 200-250.
		final int batchTotal = (billCount % count != 0) ? ((billCount / count) + 1) : (billCount / count);

		DataSet unionDs = null;

		try {
			for (int batchIndex = 0; batchIndex < batchTotal; batchIndex++) {
				int end = ((batchIndex + 1) * count > billCount ? billCount : (batchIndex + 1) * count);
				List<String> subList = billIds.subList(batchIndex * count, end);
				if (null == subList || subList.isEmpty())
					continue;
				String sql = createSQL(subList);
				Object[] params = createParameter(subList);

				// Each query is tagged with the subclass's simple name and runs on the workflow
				// route.
				DataSet ds = DB.queryDataSet("wf.engine." + this.getClass().getSimpleName(), DBRoute.workflow, sql, params);
				if (unionDs == null)
					unionDs = ds;
				else
					unionDs = unionDs.union(ds);
			}

			// With no ids no query runs, so afterHandlerRet is skipped and the untouched result
			// from createRet is returned.
			if (null != unionDs) {
				Row row;
				Iterator<Row> iter = unionDs.iterator();
				while (iter.hasNext()) {
					row = iter.next();
					handleResult(ret, row);
				}
				afterHandlerRet(ret);
			}
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw new KDBizException("tryTriggerProcess exception : " + e.getMessage());
		} finally {
			if (null != unionDs) {
				unionDs.close();
			}
		}
		return ret;
	}

	protected abstract void handleResult(T ret, Row row);

	protected abstract Object[] createParameter(List<String> billIds);
	
	protected abstract String createSQL(List<String> billIds);
	
	protected abstract Collection<String> getTotal();
	
	protected abstract T createRet();
	
	protected void afterHandlerRet(T t){}
}
