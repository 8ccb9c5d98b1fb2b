/*
 * Finds how a user took part in a task, using historic identity links, and returns the link type,
 * the task the link actually belongs to and whether it was delegated. It first scans the task's
 * own links, newest first. If the user has none there, it falls back to any link for that user
 * under the same parent task.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;

public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String,Object>> ,Serializable{

	private static final long serialVersionUID = 1L;
	protected Long taskId;
	protected Long userId;
	
	/**
	 * These constants are the keys of the returned map; callers read the result through them.
	 */
	public static final String MAPKEYFORIDENTITYLINKTYPE = "mapKeyForIdentityLinkType";
	public static final String MAPKEYFORISCURRENT = "mapKeyForIsCurrent";
	public static final String ISDELEGTE = "isDelegte";
	public static final String REALTASKID = "realTaskId";
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId,Long userId) {
		this.taskId = taskId;
		this.userId = userId;
	}
	
	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		Map<String,Object> returnInfo =new HashMap<String,Object>();
		// With no user id, nothing is queried and an empty map is returned.
		if(WfUtils.isNotEmpty(userId))
		{
			HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
			QFilter qTaskId = new QFilter("taskId","=",this.taskId);
			// Only the listed columns are loaded, and the links come back newest first, so the
			// first link found for the user is the most recent one.
			List<HistoricIdentityLinkEntity> infos = manager.findByQueryFilters(new QFilter[]{qTaskId},"userId, taskId, parenttaskid, endTime, type, delegateid","createDate desc");
			if(WfUtils.isNotEmptyForCollection(infos))
			{
				HistoricIdentityLinkEntity info = null;
				Long parentTaskId = null;
				for(HistoricIdentityLinkEntity hiEntity:infos)
				{
					if(null==hiEntity)
						continue;
					
					// Only the first non-empty parent task id seen in the scan is kept, and the
					// scan stops at the user's link. For example, if the links run [null parent,
					// parent 7, user match], then 7 is kept.
					if(WfUtils.isEmpty(parentTaskId))
						parentTaskId = hiEntity.getParenttaskid();
					
					if(userId.equals(hiEntity.getUserId()) )
					{
						info = hiEntity;
						break;
					}
				}
				
				//当前任务下未找到该用户时，按父任务和用户查找
				if(null==info && WfUtils.isNotEmpty(parentTaskId))
				{
					// This fallback covers a user whose link sits on a sibling task under the same
					// parent. Its query sets no sort order, so "first" simply means the first row
					// returned.
					QFilter qParentTaskId = new QFilter("parentTaskId","=",parentTaskId);
					QFilter qUserId = new QFilter("userId","=",userId);
					infos = manager.findByQueryFilters(new QFilter[]{qParentTaskId,qUserId});
					if(WfUtils.isNotEmptyForCollection(infos))
					{
						info = infos.get(0);
					}
					
				}
				
				if(null != info)
				{
					returnInfo.put(MAPKEYFORIDENTITYLINKTYPE,info.getType());
					// In the fallback case this task id can differ from the requested one.
					returnInfo.put(REALTASKID,info.getTaskId());
					// Any non-empty delegate id counts as delegated.
					returnInfo.put(ISDELEGTE, (WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE : Boolean.FALSE));

				}
			}	
		}
		
		// The map stays empty when no link is found, so callers must expect missing keys.
		return returnInfo;
	}

}
