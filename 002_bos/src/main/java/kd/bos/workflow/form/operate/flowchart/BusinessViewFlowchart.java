/*
 * Maps a bill's business key to a process instance id for the flowchart. It checks three sources
 * in order: historic process instances (newest modifyDate first), then the activity history table,
 * then the business and workflow job queues. The job checks never produce an id. They only decide
 * which tip, if any, to set before returning false. Only a found instance id writes parameters and
 * returns true.
 */
package kd.bos.workflow.form.operate.flowchart;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.jobexecutor.JobDAO;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class BusinessViewFlowchart extends AbstractViewFlowchart {
	private Log log = LogFactory.getLog(this.getClass());

	@Override
	protected boolean setClientParam(FormShowParameter parameter, String value) {
		// An empty key returns false with no tip, so the caller shows its default message.
		if (WfUtils.isEmpty(value)) return false;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		Long procInstId = null;
		
		//查询该单据的流程实例
		QFilter[] hisProcInstfilters = new QFilter[]{new QFilter("businessKey", "=", value)};
		String fields = String.format("%s,%s", "id", "endtype");
		String orderBy = String.format("%s desc", "modifyDate");
		List<HistoricProcessInstanceEntity> hisProcEntities = wfService.getRepositoryService().findEntitiesByFilters("wf_hiprocinst", 
				hisProcInstfilters, fields, orderBy);
		if (WfUtils.isNotEmptyForCollection(hisProcEntities)) {
			boolean isAllWithdraw = true;
			// Takes the newest instance whose endtype is not "20". For example, endtypes [20, 10]
			// pick the second entity's id.
			for (HistoricProcessInstanceEntity hisProcInstEntity : hisProcEntities) {
				if ("20".equals(hisProcInstEntity.getEndType())) {
					continue;
				}
				
				isAllWithdraw = false;
				if (procInstId == null) {
					procInstId = hisProcInstEntity.getId();
				}
				break;
			}
			
			// If the history list is non-empty and every entry has endtype "20", the method
			// returns false without consulting the other sources.
			if (isAllWithdraw) {
				return false;
			}
		}
		
		//如果历史实例表没有，就按业务key在t_wf_hiactinst表中查找流程实例
		if (WfUtils.isEmpty(procInstId)) {
			// Reached only when the history lookup yields no id. Only the first returned row is
			// read.
			String sql = "SELECT DISTINCT FPROCINSTID FROM T_WF_HIACTINST WHERE FBUSINESSKEY = ?";
			try (DataSet ds = DB.queryDataSet("wf.engine.findProcInstIdFromHiactinstAndBusinesskey", DBRoute.workflow, sql, new Object[]{value})) {
				Iterator<Row> iter = ds.iterator();
				if (iter.hasNext()) {
					Row row = iter.next();
					procInstId = row.getLong("FPROCINSTID");
				}
			}
		}
		
		if (WfUtils.isEmpty(procInstId)) {
			String entityName = this.getEntityName();
			// Without an entity name, the job checks are skipped and no tip is set.
			if (WfUtils.isEmpty(entityName)) {
				return false;
			}
			
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
			String dbRouteKey = null;
			if (entityType != null) {
				// dbRouteKey stays null when the entity metadata is not found, and it is passed as
				// is to the job lookup.
				dbRouteKey = entityType.getDBRouteKey();
			}
			
			JobDAO jobDao = (JobDAO) TypesContainer.getOrRegisterSingletonInstance(JobDAO.class.getName());
			List<JobEntity> bizJobEntities = jobDao.findByBusinessKey(value, dbRouteKey);
			if (!WfUtils.isEmptyForCollection(bizJobEntities)) {
				for (JobEntity jobEntity : bizJobEntities) {
					log.info("JobDAO id: " + jobEntity.getId() + " handlertype: " + jobEntity.getJobHandlerType() + " state: "
							+ jobEntity.getState());
					if ("address-process-event".equals(jobEntity.getJobHandlerType())) {
						String jobState = jobEntity.getState();
						// An address-process-event job that is neither completed nor errored means
						// routing is still under way, so a "still searching" tip is set.
						if (!JobStateEnum.COMPLETED.getNumber().equals(jobState)
								&& !JobStateEnum.ERRORED.getNumber().equals(jobState)) {
							this.setTip(ResManager.loadKDString("正在寻找匹配的流程，请稍后再试。",
									"BusinessViewFlowchart_1",
									"bos-wf-engine", new Object[0]));
							return false;
						}
					}
				}
			}
			
			QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", value)};
			List<JobEntity> wfJobEntities = wfService.getRepositoryService().findEntitiesByFilters("wf_job", filters);
			if (!WfUtils.isEmptyForCollection(wfJobEntities)) {
				boolean isAllCompleteOrError = true;
				for (JobEntity jobEntity : wfJobEntities) {
					log.info("WFJob id: " + jobEntity.getId() + " handlertype: " + jobEntity.getJobHandlerType() + " state: "
							+ jobEntity.getState());
					String jobType = jobEntity.getJobHandlerType();
					String jobState = jobEntity.getState();
					// An address-process-event job that is not COMPLETED stops the scan with no
					// tip set. Any other job in EXECUTING state sets the "still searching" tip.
					// Other jobs in other states do not affect the flag.
					if ("address-process-event".equals(jobType)) {
						if (!JobStateEnum.COMPLETED.getNumber().equals(jobState)) {
							isAllCompleteOrError = false;
							break;
						}
					} else {
						if (JobStateEnum.EXECUTING.getNumber().equals(jobState)) {
							this.setTip(ResManager.loadKDString("正在寻找匹配的流程，请稍后再试。",
									"BusinessViewFlowchart_1",
									"bos-wf-engine", new Object[0]));
							return false;
						} 
					}
				}
				
				// Set only when the scan finishes, for example when the only job is a COMPLETED
				// address-process-event job. That case gives the no-match tip.
				if (isAllCompleteOrError) {
					this.setTip(ResManager.loadKDString("该单据没有匹配的流程，请检查启动条件。",
							"BusinessViewFlowchart_0",
							"bos-wf-engine", new Object[0]));
				}
				return false;
				
			}
			
			// No workflow jobs either: false with no tip.
			return false;
		}
		
		parameter.setClientParam("procInstId", String.valueOf(procInstId));
		parameter.setCustomParam("procInstId", String.valueOf(procInstId));
		return true;
	}

}
