/*
 * Failed job that also exposes the element's locale name and the process definition key-version.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 失败作业：从死信或定时作业移来，留待处理。
 */
public interface FailedJobEntity extends AbstractJobEntity {

    ILocaleString getElementName();

    /** 流程定义的标识与版本 */
    String getKeyversion();
}
