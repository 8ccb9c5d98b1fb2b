/*
 * Exposes the stored fields of a process definition on top of ProcessDefinition. The enable,
 * entraBill, name and type setters take Object, while the matching getters return String or
 * ILocaleString, so a value can be read back in a different type from the one that was written.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

public interface ProcessDefinitionEntity extends ProcessDefinition, Entity {

    /**
     * The definition manager treats a definition as enabled only when this returns the literal
     * "enable".
     */
    String getEnable();

    String getEntraBill();

    String getKey();

    Long getModelId();

    Date getModifyDate();

    ILocaleString getName();

    Long getResourceId();

    Long getOrgUnitId();

    String getType();

    String getVersion();

    void setCreateDate(Date createDate);

    void setDeploymentId(Long deploymentId);

    void setEnable(Object enable);

    void setEntraBill(Object entraBill);

    void setKey(String key);

    void setModelId(Long modelId);

    void setModifyDate(Date modifyDate);

    void setName(Object name);

    void setResourceId(Long resourceId);

    void setType(Object type);

    void setVersion(String version);

    Date getCreateDate();

    Long getDeploymentId();
}
