/*
 * Declares a stored process info record for a definition and a scheme: its activity entries,
 * filtered activity ids, resource id, scheme type and a default-scheme flag. Activities, filtered
 * ids and scheme type have getters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessInfoEntity extends Entity {

    List<ProcessInfoDetailEntity> getActivities();

    String getFilteredActivityIds();

    Long getProcdefId();

    Long getResourceId();

    Long getSchemeId();

    String getSchemeType();

    void setIsDefaultScheme(boolean isDefaultScheme);

    void setProcdefId(Long procdefId);

    void setSchemeId(Long schemeId);

    void setResourceId(Long resourceId);

    boolean isIsDefaultScheme();
}
