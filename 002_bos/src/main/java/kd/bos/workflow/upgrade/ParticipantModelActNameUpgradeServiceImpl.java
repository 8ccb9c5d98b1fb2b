/*
 * Fills in the missing activity name on participant model rows by reading it from the stored BPMN
 * definition. getParticipantModelUpdateParams reads every t_wf_participantmodel row and, for those
 * with an empty factivityname, looks the name up through the process definition or else the model.
 * Both paths lead to a wf_resource row whose data is parsed into a BpmnModel. The resulting {name,
 * fid} pairs are written to the base table and to its zh_CN row in t_wf_participantmodel_l. An
 * exception is rolled back and rethrown to the caller.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class ParticipantModelActNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ParticipantModelActNameUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();
		int partModelCount = 0;
		// One transaction covers both updates, so the base and multi-language tables change
		// together or not at all.
		TXHandle tx = TX.requiresNew();
		try {
			List<Object[]> params = getParticipantModelUpdateParams();
			
			String updatePartModelSql = "update t_wf_participantmodel set factivityname = ? where fid= ? ";
			// Only the base table's count feeds the message; the zh_CN update reuses the same
			// pairs and its count is discarded.
			partModelCount = WfUtils.executeBatch(updatePartModelSql, params, 5000);

			// Only the zh_CN locale row is updated, so rows in other locales keep their existing
			// activity names.
			String updatePartModelMultiLangSql = "update t_wf_participantmodel_l set factivityname = ? where fid= ? and flocaleid = 'zh_CN' ";
			WfUtils.executeBatch(updatePartModelMultiLangSql, params, 5000);
		} catch (Exception e) {
			tx.markRollback();
			success = false;		
			log = "ParticipantModelActNameUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.info("ParticipantModelActNameUpgradeServiceImpl upgrade error,reason:" + info);
			// Because the exception is rethrown after rollback, the message and result map below
			// are built only when both batches succeed.
			throw e;
		} finally {
			tx.close();
		}
		if (0 == partModelCount) {
			info.append("参与人模型表中没有需要修复的数据！");
		} else {
			info.append(String.format("成功修复参与人模型表：%s条数据！", partModelCount));
		}
		
		log = "ParticipantModelActNameUpgradeServiceImpl upgrade success!";
		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

	/**
	 * 获得参与人模型的流程任务节点名称
	 */
	private List<Object[]> getParticipantModelUpdateParams() {
		List<Object[]> paramsList = null;
		// There is no where clause: every row is read, and the empty-name filter is applied in
		// Java below.
		String sql = "select fid,fprocdefid,fmodelid,ftaskactivityid,factivityname from t_wf_participantmodel";
		DataSet ds = DB.queryDataSet("ParticipantModelActNameUpgradeServiceImpl.getParticipantModelUpdateParams",
				DBRoute.workflow, sql);
		try {
			if (!ds.isEmpty()) {
				paramsList = new ArrayList<>();
				Iterator<Row> rows = ds.iterator();
				Object[] params = null;
				while (rows.hasNext()) {
					Row row = rows.next();
					Long partModelId = row.getLong("fid");
					Long procDefId = row.getLong("fprocdefid");
					Long modelId = row.getLong("fmodelid");
					String activityId = row.getString("ftaskactivityid");
					String activityName = row.getString("factivityname");
					if (WfUtils.isEmpty(activityName)) {
						String flowElementName = "";
						// A process definition id takes priority, and the model id is used only
						// when that is empty. With neither id present the name stays empty and the
						// row is skipped.
						if (!WfUtils.isEmpty(procDefId)) {
							flowElementName = getActivityNameByProcDefId(procDefId, activityId);
						}else if(!WfUtils.isEmpty(modelId)){
							flowElementName = getActivityNameByModelId(modelId, activityId);
						}
						// Null or empty names from the lookups are dropped, so no row is
						// overwritten with a blank.
						if(!WfUtils.isEmpty(flowElementName)){
							params = new Object[] { flowElementName, partModelId };
							paramsList.add(params);
						}
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		// This stays null when the table has no rows; otherwise it is a list, which may be empty.
		return paramsList;
	}

	/**
	 * 根据流程定义ID获取节点对应的名称
	 * @param procDefId 流程定义ID
	 * @param activityId 节点ID
	 * @return 节点名称
	 */
	private String getActivityNameByProcDefId(Long procDefId,String activityId){
		QFilter[] filters = { new QFilter("id", "=", procDefId) };
		// Only resourceid is fetched, and a missing definition yields null.
		DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition", "resourceid", filters);
		if(procDef == null){
			return null;
		}
		Long resourceId = procDef.getLong("resourceid");
		return getActivityNameByResourceId(activityId, resourceId);
	}
	
	/**
	 * 根据流程模型ID获取节点对应的名称
	 * @param modelId 流程模型ID
	 * @param activityId 节点ID
	 * @return 节点名称
	 */
	private String getActivityNameByModelId(Long modelId,String activityId){
		QFilter[] filters = { new QFilter("id", "=", modelId) };
		// For a model, the BPMN resource id is held in bpmnxmlid rather than resourceid.
		DynamicObject model = QueryServiceHelper.queryOne("wf_model", "bpmnxmlid", filters);
		if(model == null){
			return null;
		}
		Long resourceId = model.getLong("bpmnxmlid");
		return getActivityNameByResourceId(activityId, resourceId);
	}
	
	/**
	 * 根据模型xml资源ID获取节点对应的名称
	 * @param activityId 节点ID
	 * @param resourceId 模型资源ID
	 * @return 节点名称
	 */
	private String getActivityNameByResourceId(String activityId,Long resourceId){
		// Each step of the chain (resource id, resource row, its data, the parsed model, the flow
		// element) can be missing, and any gap returns null instead of throwing.
		if (WfUtils.isEmpty(resourceId))
			return null;
		QFilter[] filters = { new QFilter("id", "=", resourceId) };
		DynamicObject resource = QueryServiceHelper.queryOne("wf_resource", "data", filters);
		if(resource == null)
			return null;
		String modelJson = resource.getString("data");
		if (WfUtils.isEmpty(modelJson))
			return null;
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		if(bpmnModel == null)
			return null;
		// activityId is the element id stored in ftaskactivityid, and the element's display name
		// is what gets written back.
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		if(flowElement != null)
			return flowElement.getName();
		return null;
	}
}
