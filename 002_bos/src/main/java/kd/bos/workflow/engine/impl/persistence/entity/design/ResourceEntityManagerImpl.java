/*
 * Manages workflow resource records stored in T_WF_GEBYTEARRAY, with localized content in
 * T_WF_GEBYTEARRAY_L. Bulk deletes and model lookups use direct SQL, while deployment lookups use
 * query builders and filters. findByModelIdAndType follows a model row's reference column to the
 * resource it names.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ResourceByDeploymentIdMatcher;

public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity>
        implements ResourceEntityManager {

    /**
     * Lets findResourcesByDeploymentId match already cached resources by deployment id.
     */
    protected CachedEntityMatcher<ResourceEntity> resourceByDeployIdMatcher = new ResourceByDeploymentIdMatcher();

    public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public void deleteResourcesByDeploymentId(Long deploymentId) {
        // Removes every resource row of the deployment in one statement. Zero matching rows is not
        // an error.
        String sql = "delete from T_WF_GEBYTEARRAY where FDEPLOYMENTID = ?";
        DB.execute(DBRoute.workflow, sql, new Object[]{deploymentId});
    }

    @Override
    public ResourceEntity findResourceByDeploymentIdAndResourceName(Long deploymentId, Long resourceName) {
        QFilter deployIdFilter = new QFilter("deploymentId", "=", deploymentId);
        QFilter rsNameFilter = new QFilter("name", "=", resourceName);
        // Returns only the first match, or null when none exists.
        List<ResourceEntity> ret = this.findByQueryFilters(new QFilter[]{deployIdFilter, rsNameFilter}, this.getSelectFields(), null);

        if (ret != null && ret.size() > 0) {
            return ret.get(0);
        }

        return null;
    }

    @Override
    public List<ResourceEntity> findResourcesByDeploymentId(Long deploymentId) {
        EntityQueryBuilder<ResourceEntity> queryBuilder = createQueryBuilder();
        queryBuilder.addFilter("deploymentId", deploymentId)
                .orderBy("name asc");
        return findByQueryBuilder(queryBuilder, resourceByDeployIdMatcher, deploymentId, true);
    }


    @Override
    public ResourceEntity findByModelIdAndType(Long modelId, String type) {
        String field = "FBPMNXMLID";
        // Maps the requested type to the model column that holds the resource id. An unrecognized
        // type keeps FBPMNXMLID, the same as graph_json. A null type throws NullPointerException
        // from the switch.
        switch (type) {
            case "graph_json":
                field = "FBPMNXMLID";
                break;
            case "graph_xml":
                field = "FGRAPHID";
                break;
            case "svg_xml":
                field = "FPNGID";
                break;
            default:
                break;
        }
        // The column name is formatted in only from the fixed values above, while modelId is a
        // bound parameter. The LEFT JOINs keep the model row even when no resource matches.
        String sql = String.format("SELECT R.FID,R.FNAME,R.FDEPLOYMENTID,R.FGENERATED,R.FCURRENTLANGUAGE,R.FCONTENT,RL.FCONTENT FROM T_WF_MODEL M LEFT JOIN T_WF_GEBYTEARRAY R ON M.%s = R.FID LEFT JOIN T_WF_GEBYTEARRAY_L RL ON R.FID = RL.FID WHERE M.FID = ? ", field);
        List<ResourceEntity> entity = findEntityBySQLFilter(sql, new Object[]{modelId});
        if (entity != null && entity.size() > 0) {
            return entity.get(0);
        }
        return null;
    }


    @Override
    public Class<? extends ResourceEntity> getManagedEntityClass() {
        return ResourceEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Field list used by findResourceByDeploymentIdAndResourceName. It includes data so that
        // getData can read the stored value.
        return "id,name,content,deploymentId,generated,currentlanguage,data";
    }
}
