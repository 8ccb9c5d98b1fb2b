/*
 * Contract for checking organisation type membership, either for an organisation within a given
 * org view type or for a user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import java.util.List;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public interface OrgTypeEntityManager extends EntityManager<OrgTypeEntity> {
    boolean isOrgBelongToOrgType(Long orgId, Long orgTypeId, String orgViewType);
    /**
     * Unlike the organisation check, this returns a boxed Boolean, so callers that unbox it must
     * handle null.
     */
    Boolean isUserBelongToOrgType(Long userId, Long orgTypeId);
}
