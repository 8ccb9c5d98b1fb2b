/*
 * Pages through root process instances started by a given user, for an API caller. execute passes
 * uid, the start offset and limit, and a caller-built SQL filter with its parameter list to the
 * execution entity manager, with empty strings and null for the other arguments.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetApplyTasksDataForApiCmd implements Command<DynamicObjectCollection>,Serializable
{
  private static final long serialVersionUID = -813426908406200775L;

  private int start;
  private int limit;
  private String uid;
  /**
   * SQL filter text that goes together with params; both are held as given.
   */
  private String fiterSql;
  private List<Object> params;
  
  public GetApplyTasksDataForApiCmd(int start, int limit, String uid,
      String fiterSql, List<Object> params) {
    super();
    this.start = start;
    this.limit = limit;
    this.uid = uid;
    this.fiterSql = fiterSql;
    this.params = params;
  }

  public DynamicObjectCollection execute(CommandContext commandContext)
  {
    return commandContext.getExecutionEntityManager().getRootProinstancesByStartuserid(uid,"",null,start,limit,fiterSql,params,"");
  }
}
