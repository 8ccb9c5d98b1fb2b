/*
 * Contract of the workflow service that is called by name. It covers task lookup, circulation,
 * coordination with its reply and withdrawal, and transfer. It also updates a task together with
 * its participant list, runs a plugin or expression-parsing class by class name and method with an
 * argument array, and rebuilds bill summary runtime metadata.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 工作流对外服务（按服务名 IWorkflowService 调用）：任务的传阅、协办、转交，插件的远程执行等。
 */
public interface IWorkflowService {

	TaskInfo findTaskById(Long taskId);

	Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg);

	String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, boolean isPublic);

	void taskCoordinateReply(Long taskId, ILocaleString opinion, Map<String, Object> ext);

	String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds);

	void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe);

	void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participantList);

	/** 在本应用中执行流程插件 pluginClass 的方法 method */
	Object invokeBizPlugin(String pluginClass, String method, Object[] params);

	/** 在本应用中执行表达式解析类 parseClass 的方法 method */
	Object invokeParseExpression(String parseClass, String method, Object[] params);

	/** 重建移动单据摘要配置的运行时元数据 */
	void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig);

}
