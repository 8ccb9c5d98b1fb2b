/*
 * Resolves a macro made of an activity id followed by "Comment" to the comment text of the first
 * historic instance found for that node in the process instance. For the activity type handled at
 * the first branch, it gathers the comments of the parent task and all of its child tasks in one
 * query. The parent's comment becomes a prefixed leading part, and each child's comment becomes an
 * "assignee：message；" segment. For other activities, the comments of the single task are joined
 * with no separator. If the node has no historic instance, the result is "".
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class NodeCommentMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {
	private static Log logger = LogFactory.getLog(NodeCommentMacroParserImpl.class.getName());
	public NodeCommentMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		// Example: "audit1Comment" gives activity id "audit1".
		String activityId = macro.substring(0, macro.length() - "Comment".length());
		logger.info("[NodeCommentMacroParserImpl] enter NodeCommentMacroParserImpl activity is " + activityId);
		HistoricActivityInstanceEntityManager actMgr = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();
		List<HistoricActivityInstanceEntity> entities = actMgr
				.findByActivityId(execution.getProcessInstanceId(), activityId);
		HistoricActivityInstanceEntity actiInstance = (entities == null || entities.isEmpty()) ? null : entities.get(0);
	
		
		if (actiInstance != null) {
			logger.info(String.format("the lastest actInst of [%s] is [%s]", activityId, actiInstance.getId()));
			Long taskId;
			Long parentTaskId = null;
			QFilter commentfilter = null;
			StringBuilder sb = new StringBuilder();
			String result = "";
			if (actiInstance.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {	
				taskId = actiInstance.getParentTaskId();
				parentTaskId = taskId;
				// Finds the child tasks that share this parent task id.
				QFilter filter = new QFilter("parentTaskId", "=", actiInstance.getParentTaskId());
				List<HistoricTaskInstanceEntity> tasks = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{filter});
				List<Long> taskIds = new ArrayList<Long>(tasks.size());
				for(HistoricTaskInstanceEntity i : tasks){
					taskIds.add(i.getId());
				}
				// The parent id is added so that the parent's own comments come back in the same
				// query.
				taskIds.add(taskId);
				commentfilter = new QFilter("taskId", "in", taskIds);
				commentfilter.and(new QFilter("type", "=", "comment"));
				List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[]{commentfilter});
				for(CommentEntity c : comments){
					// The parent's comment is always placed first, whatever the query order. If
					// the parent has several comments, the last one read wins.
					if(c.getTaskId().equals(parentTaskId))
					{
						result = ResManager.loadKDString("\u6700\u7ec8\u7ed3\u679c\uff1a", "NodeCommentMacroParserImpl_0", "bos-wf-engine", new Object[0])+c.getCommentMessage().getLocaleValue();
					}
					else
					{
						sb.append(c.getTaskAssignee().getLocaleValue())
						.append("\uff1a")
						.append(c.getCommentMessage().getLocaleValue()).append("\uff1b");
					}
				}
				StringBuilder sd = new StringBuilder();
				sd.append(result).append(sb);
				return sd.toString();
			}
			else{
				taskId = actiInstance.getTaskId();
				// With an empty task id, no query runs and "" is returned.
				if (WfUtils.isNotEmpty(taskId)) {
					commentfilter = new QFilter("taskId", "=", taskId);
					commentfilter.and(new QFilter("type", "=", "comment"));
					List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[]{commentfilter});
					for(CommentEntity c : comments){
						sb.append(c.getCommentMessage().getLocaleValue());
					}
				}
				StringBuilder sd = new StringBuilder();
				// result is still "" on this path, so the output is only the joined messages.
				sd.append(result).append(sb);
				return sd.toString();
			}
		} else {
			logger.info(String.format("the lastest actInst of [%s] is null", activityId));
		}
		return "";
	}

}
