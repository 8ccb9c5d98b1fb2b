/*
 * Wraps the lookup of a user's information as a command, handing the stored user id straight to
 * TaskUtils.getUserInfo and returning its map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.TaskUtils;

public class GetSecUserInfoCmd implements Command<Map<String,Object>>, Serializable {
	
	private static final long serialVersionUID = 1L;
	private Log logger = LogFactory.getLog(this.getClass());
	
	private Long userid;
	
	public GetSecUserInfoCmd(Long userid)
	{
		this.userid = userid;
	}
	
	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		return TaskUtils.getUserInfo(this.userid);
	}

	public Long getUserid() {
		return userid;
	}

	
	/**
	 * The setter lets the user change before execute runs, because execute reads the field only at
	 * that moment.
	 */
	public void setUserid(Long userid) {
		this.userid = userid;
	}

}
