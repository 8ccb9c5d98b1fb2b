/*
 * Declares a record that ties a process instance and execution to the node it currently stands on
 * and the node it came from. It also holds the path taken as JSON, a join flag and how and when
 * the record ended. Node names have a localized and a plain-string setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HiUserActInstEntity extends Entity {

    String getBusinesskey();

    Long getCurrentActId();

    Long getCurrentActinstId();

    Long getCurrentExecutionId();

    ILocaleString getCurrentNodeName();

    Long getExecutionId();

    String getJoinFlag();

    Long getLastNodeActinstId();

    String getLastNodeCid();

    ILocaleString getLastNodeName();

    Long getLastUserNodeActId();

    String getPathJson();

    Long getProinstId();

    Long getTaskId();

    /**
     * Ids are passed in as boxed Long, so null can be passed.
     */
    void setCurrentExecutionId(Long currentExecutionId);

    void setEndType(String endType);

    void setBusinesskey(String businesskey);

    void setCurrentActId(Long currentActId);

    void setCurrentActinstId(Long currentActinstId);

    void setCurrentNodeName(ILocaleString currentNodeName);

    /**
     * The plain-string overload lets callers skip building a localized value themselves.
     */
    void setCurrentNodeName(String currentNodeName);

    void setExecutionId(Long executionId);

    void setJoinFlag(String joinFlag);

    void setLastNodeActinstId(Long lastNodeActinstId);

    void setLastNodeCid(String lastNodeCid);

    void setLastNodeName(ILocaleString lastNodeName);

    void setLastNodeName(String lastNodeName);

    void setLastUserNodeActId(Long lastUserNodeActId);

    void setPathJson(String pathJson);

    void setProinstId(Long proinstId);

    void setTaskId(Long taskId);

    /**
     * Together with setEndType, this records how and when the step ended.
     */
    void setEndTime(Date endTime);

    String getEndType();

    Date getEndTime();
}
