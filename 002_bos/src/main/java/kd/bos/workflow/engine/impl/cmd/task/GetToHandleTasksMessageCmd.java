/*
 * Reads the pending tasks of one user through the task entity manager, limited by topCount, and
 * turns each row into a flat map for a prompt message. Each map holds the id, a title built from
 * the starter name, a localized joining phrase and the entity name, the subject as content, a
 * localized handle-state label and the creation time. The state labels are loaded once per command
 * instance in the constructor, so execute only looks them up. Any exception during the read or the
 * mapping is logged, and the maps built so far are returned.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/*
 * <pre>
 * 获取待办任务(用来发送门户prompt消息)
 * </pre>
 */
public class GetToHandleTasksMessageCmd implements Command<List<Map<String,Object>>>, Serializable {

	private static final long serialVersionUID = 1698590707312617829L;
	
	private static Log logger = LogFactory.getLog(GetToHandleTasksMessageCmd.class);

	/** 
	 * 工作流用户id（对应用户实体id）
	 */
	private Long userId;
	
	/**
	 * Passed unchanged to getTasksForMsgByUid together with userId.
	 */
	private Integer topCount;
	
	/**
	 * 当前状态
	 */
	private Map<String,String> stateMap = new HashMap<String,String>();
	
	public GetToHandleTasksMessageCmd(Long userId, Integer topCount) {
		this.userId = userId;
		this.topCount = topCount;
		// Maps each raw handle-state code to its localized label; any code other than these four
		// yields a null label in execute.
		this.stateMap.put("dismissed", ResManager.loadKDString("被驳回", "GetToHandleTasksMessageCmd_1", "bos-wf-engine", new Object[0]));
		this.stateMap.put("willApproval", ResManager.loadKDString("待审批", "GetToHandleTasksMessageCmd_2", "bos-wf-engine", new Object[0]));
		this.stateMap.put("freeze", ResManager.loadKDString("已冻结", "GetToHandleTasksMessageCmd_3", "bos-wf-engine", new Object[0]));
		this.stateMap.put("willHandled", ResManager.loadKDString("待处理", "GetToHandleTasksMessageCmd_4", "bos-wf-engine", new Object[0]));
	}
	
	/**
	 * The first six constants name columns read from each task row; ID, HANDLESTATE, TITLE,
	 * CONTENT and TIME are also the keys of each output map.
	 */
	public static final String ENTITYNAME = "entityname";
	
	public static final String STARTNAME = "startname";
	
	public static final String HANDLESTATE = "handlestate";
	
	public static final String CREATEDATE = "createdate";
	
	public static final String SUBJECT = "subject";
	
	public static final String ID = "id";
	
	public static final String CONTENT = "content";
	
	public static final String TITLE = "title";

	public static final String TIME = "time";
	
    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
    	
    	List<Map<String, Object>> tasksForMsg = new ArrayList<Map<String, Object>>();
    	
    	DynamicObjectCollection taskResultCollection = null;
        try {
        	taskResultCollection = commandContext.getTaskEntityManager().getTasksForMsgByUid(this.userId, this.topCount);
            // A null collection returns an immutable empty list rather than the mutable
            // tasksForMsg.
            if (taskResultCollection == null) {
                return Collections.emptyList();
            }
            Map<String, Object> map = null;
            String handleState=null;
            for (DynamicObject taskResult : taskResultCollection) {
            	map = new HashMap<String, Object>();
            	map.put(GetToHandleTasksMessageCmd.ID, taskResult.getLong(GetToHandleTasksMessageCmd.ID));
            	// Example: starter name A and entity name B give A, then the localized phrase,
            	// then B; a null column is concatenated as the text null.
            	map.put(GetToHandleTasksMessageCmd.TITLE, 
            			taskResult.getString(STARTNAME)
            			+ ResManager.loadKDString("提交的", "GetToHandleTasksMessageCmd_5", "bos-wf-engine", new Object[0])+taskResult.getString(ENTITYNAME));
            	map.put(GetToHandleTasksMessageCmd.CONTENT, taskResult.getString(SUBJECT));
            	handleState=taskResult.getString(HANDLESTATE);
            	// An empty state leaves the key out of the map, while a non-empty code missing
            	// from stateMap is stored with a null value.
            	if(WfUtils.isNotEmpty(handleState)){
            		map.put(HANDLESTATE,this.stateMap.get(handleState));
            	}
            	map.put(GetToHandleTasksMessageCmd.TIME, taskResult.getDate(CREATEDATE));
            	tasksForMsg.add(map);
    		}
		} catch (Exception e) {
			// A failure part-way returns a partial list instead of propagating, and only the
			// exception message is logged, at info level.
			logger.info("catch error info:" + e.getMessage());
		}
        return tasksForMsg;
    }

}
