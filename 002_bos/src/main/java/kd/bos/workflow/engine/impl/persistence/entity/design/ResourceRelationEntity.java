/*
 * Records how one model's resources map onto new ones. Each original model id, process definition
 * id, resource id and version has a matching new counterpart, and a process number is stored
 * alongside them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ResourceRelationEntity extends Entity {

    Long getOriginalModelId();

    Long getOriginalResourceId();

    String getOriginalVersion();

    void setNewModelId(Long newModelId);

    void setNewProcdefId(Long newProcdefId);

    void setNewResourceId(Long newResourceId);

    void setNewVersion(String newVersion);

    void setOriginalModelId(Long originalModelId);

    void setOriginalProcdefId(Long originalProcdefId);

    void setOriginalResourceId(Long originalResourceId);

    void setOriginalVersion(String originalVersion);

    /**
     * procNumber is the one field with no original/new pair.
     */
    void setProcNumber(String procNumber);

    Long getNewModelId();

    Long getNewProcdefId();

    Long getNewResourceId();

    String getNewVersion();

    Long getOriginalProcdefId();

    String getProcNumber();
}
