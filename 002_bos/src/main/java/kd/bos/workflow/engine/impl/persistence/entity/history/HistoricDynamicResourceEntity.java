package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;

/**
 * 历史动态资源实体
 *
 */
public interface HistoricDynamicResourceEntity extends
        HistoricScopeInstanceEntity,IDynamicResourceItem {

    /**
     * 设置内容
     * @param content 内容
     */
	void setContent(ILocaleString content);

    /**
     * 获取内容
     * @return ILocaleString 内容
     */
	@Override
	ILocaleString getContent();

    /**
     * 获取名称
     * @return String 名称
     */
	String getName();

    /**
     * 获取活动id
     * @return String 活动id
     */
	String getActivityId();

    /**
     * 设置活动id
     * @param activityId 活动id
     */
	void setActivityId(String activityId);

    /**
     * 获取活动实例id
     * @return Long 活动实例id
     */
	Long getActivityInstanceId();

    /**
     * 设置活动实例id
     * @param activityInstanceId 活动实例id
     */
	void setActivityInstanceId(Long activityInstanceId);
    /**
     * 获取类型
     * @return String 类型
     */
	@Override
	String getType();

    /**
     * 设置类型
     * @param status 类型
     */
	void setType(String status);
}
