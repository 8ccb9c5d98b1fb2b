package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.history.HistoricData;

/**
 * 历史条件规则实例
 *
 */
public interface HistoricConditionRuleInstanceEntity extends HistoricData, HistoricScopeInstanceEntity {
    /**
     * 设置条件规则执行id
     * @param executionId 条件规则执行id
     */
	void setExecutionId(Long executionId);

    /**
     * 获取条件规则执行id
     * @return Long 条件规则执行id
     */
	Long getExecutionId();

    /**
     * 设置条件规则执行activityId
     * @param activityId 条件规则执行activityId
     */
	void setActivityId(String activityId);

    /**
     * 获取条件规则执行activityId
     * @return String 条件规则执行activityId
     */
	String getActivityId();

    /**
     * 设置条件规则执行活动实例id
     * @param activityInstId 条件规则执行活动实例id
     */
	void setActivityInstId(Long activityInstId);

    /**
     * 获取条件规则执行活动实例id
     * @return Long 条件规则执行活动实例id
     */
	Long getActivityInstId();

    /**
     * 设置条件规则id
     * @param conditionalRuleId 条件规则id
     */
	void setConditionalRuleId(Long conditionalRuleId);

    /**
     * 获取条件规则id
     * @return Long 条件规则id
     */
	Long getConditionalRuleId();

    /**
     * 设置条件规则版本
     * @param version 条件规则版本
     */
	void setVersion(String version);

    /**
     * 获取条件规则版本
     * @return String 条件规则版本
     */
	String getVersion();

    /**
     * 获取执行日志信息
     * @return String 执行日志信息
     */
	String getLogMsg();

    /**
     * 设置执行日志信息
     * @param logMsg 执行日志信息
     */
	void setLogMsg(String logMsg);

    /**
     * 设置条件规则执行key
     * @param key 条件规则执行key
     */
	void setKey(String key);

    /**
     * 获取条件规则执行key
     * @return String 条件规则执行key
     */
	String getKey();

    /**
     * 设置条件规则执行逻辑表达式
     * @param expression 条件规则执行逻辑表达式
     */
	void setExpression(String expression);

    /**
     * 获取条件规则执行逻辑表达式
     * @return String 条件规则执行逻辑表达式
     */
	String getExpression();

    /**
     * 设置业务键
     * @param businessKey 业务键
     */
	void setBusinessKey(String businessKey);

    /**
     * 获取业务键
     * @return String 业务键
     */
	String getBusinessKey();
}
