/*
 * Stores a list of dynamic participant entries as a JSON string in the task-local variable
 * dynParticipant of the given task. A null list or an empty task id is logged and ignored, and an
 * unknown task id returns without change. Each successful write is logged with the task name and
 * the serialized list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 指定动态参与人操作指令
 * 设置动态参与人输入型变量
 */

public class SetDynParticipantVariCmd implements Command<Void>,Serializable {


    private static final long serialVersionUID = 1434494969847826201L;
    private Log logger = LogFactory.getLog(this.getClass());
    private Long taskId;
	
	private List<Map<String,String>> dynParticipant;
	
	public SetDynParticipantVariCmd(Long taskId,List<Map<String,String>> dynParticipant){
		this.taskId = taskId;
		this.dynParticipant = dynParticipant;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// An empty list passes this check and is still stored.
		if(dynParticipant == null || WfUtils.isEmpty(taskId)){
			logger.info("参数不正确,未设置动态参与人变量：dynParticipant = "+dynParticipant+",taskId = "+taskId);
			return null;
		}
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		if(null == taskEntity){
			return null;
		}
		if(dynParticipant != null){
			// Stored local to the task rather than on its execution, under the fixed name
			// dynParticipant.
			taskEntity.setVariableLocal("dynParticipant", SerializationUtils.toJsonString(dynParticipant));
			logger.info("节点【taskId"+taskId+"】"+taskEntity.getName().getLocaleValue()+"设置动态参与人变量：dynParticipant = "+SerializationUtils.toJsonString(dynParticipant));
		}
		return null;
	}

}
