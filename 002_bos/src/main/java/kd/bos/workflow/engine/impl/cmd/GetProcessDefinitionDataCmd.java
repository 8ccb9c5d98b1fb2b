/*
 * Runs a paged query over workflow process definitions, sorted by the caller's order or newest
 * first. The query applies the caller's filters and matches each definition against its
 * startup-type conditional rules. The constructor captures paging, filters and order, and execute
 * runs the whole pipeline in one call. Algo keys for both queries are built from the calling
 * method's name.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取查询到的流程的分页后的动态对象
 * 
 */
public class GetProcessDefinitionDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -2827671076671133003L;
	private int start;
	private int limit;
	private List<QFilter> qFilters;
	private String orderBy;

	public GetProcessDefinitionDataCmd(int start, int limit, List<QFilter> qFilters, String orderBy) {
		this.start = start;
		this.limit = limit;
		this.qFilters = qFilters;
		this.orderBy = orderBy;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		DynamicObjectCollection ret = null;
		// Aliases flatten the referenced bill and org unit names into the columns entrabillname
		// and orgunitname.
		String fields = "id,key,businessid,name,type,entrabillid.name entrabillname,orgunitid.name orgunitname,versionstate,version,description,enable,publishname,createdate";
		ORM orm = ORM.create();
		DataSet ds = null;
		String[] order;
		// With no order given, results default to newest creation first; otherwise each
		// comma-separated piece, such as "name asc,version desc", becomes one sort term.
		if (orderBy == null || orderBy.equals("")) {
			order = new String[1];
			order[0] = "createdate desc";
		} else {
			order = orderBy.split(",");
		}
		// Only conditional rules of these three startup types are joined to the definitions.
		List<String> types = Arrays.asList(new String[] { ConditionalRuleType.processStartUp.toString(),
				ConditionalRuleType.bpmProcStartUp.toString(), ConditionalRuleType.eventStartUp.toString() });
		// A null filter list queries all definitions. The try block closes this dataset once the
		// page is built.
		try (DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition",
				fields, qFilters == null ? null : qFilters.toArray(new QFilter[0])).orderBy(order)) {
			String sql = "procdefid, showtext startcondition";
			QFilter q = new QFilter("type", "in", types);
			// Rules are keyed by procdefid so the join can look each definition id up directly.
			HashTable conditionalRuleTable = orm.queryDataSet(createAlgoKey(),
					"wf_conditionalrule", sql, new QFilter[] { q }).toHashTable("procdefid");
			// The join matches definition id to the rule's procdefid, and only the listed
			// definition columns are kept in the result.
			ds = pdDS.hashJoin(conditionalRuleTable, "id", new String[] { "startcondition" }, true)
					.selectLeftFields(new String[] { "id", "key", "businessid", "name", "type", "entrabillname",
							"orgunitname", "versionstate", "version", "description", "enable", "publishname",
							"createdate" })
					.finish();
			// Converts the joined rows into a plain collection, returning only the window of limit
			// rows beginning at start.
			ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
		}
		return ret;
	}

	protected String createAlgoKey() {
		// Stack index 0 is getStackTrace and 1 is this method, so 2 is the caller. Called from
		// execute, the key is
		// "bos.wf.kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionDataCmd.execute".
		final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer().append("bos.wf").append(".").append(this.getClass().getName()).append(".")
				.append(methodName).toString();
	}
}
