/*
 * Wraps a paged lookup of the tasks a participant is to handle as an engine command. The
 * constructors capture the user id, paging window, filter SQL with its parameters, show type and
 * an optional ordering. execute passes these unchanged to the task entity manager and returns the
 * rows it yields as a DynamicObjectCollection.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetTasksForApiCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -5091737408306079883L;

    private int start;

    private int limit;

    private String uid;

    private String fiterSql;

    private String showType;
    
    private List<Object> params;
    
    private String orderBy;

    /**
     * Leaves orderBy null, so execute forwards a null ordering.
     */
    public GetTasksForApiCmd(int start, int limit, String uid, String fiterSql, String showType,
    		List<Object> params)
    {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.fiterSql = fiterSql;
        this.showType = showType;
        this.params = params;
    }
    
    public GetTasksForApiCmd(int start, int limit, String uid, String fiterSql, String showType,
    		List<Object> params,String orderBy)
    {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.fiterSql = fiterSql;
        this.showType = showType;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
    	// The second and third arguments are fixed to null and an empty string; every other
    	// argument comes from the fields set at construction.
    	return commandContext.getTaskEntityManager().getToHandleTasksByParticipantId(this.uid,null,"",
    			this.start,this.limit,this.fiterSql,this.showType,this.params,this.orderBy);
    }

}
