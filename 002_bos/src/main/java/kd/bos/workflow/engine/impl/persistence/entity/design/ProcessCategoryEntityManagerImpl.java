/*
 * Stores and looks up process categories in a tree. The root has applicationid "0" and parentid 0,
 * cloud categories sit under the root, and leaf categories sit under their application's cloud
 * category. insert places each new category in that tree and creates the cloud category on first
 * use through getCloudProcessCategory. It gets the root id from getRootEntity. Lookups by
 * application id go through a cached matcher.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.ProcessCategoryByAppIdMatcher;

public class ProcessCategoryEntityManagerImpl extends AbstractEntityManager<ProcessCategoryEntity>
        implements ProcessCategoryEntityManager {

    private Log logger = LogFactory.getLog(ProcessCategoryEntityManagerImpl.class);
    /**
     * Passed to getList together with the application id, so lookups can be matched against cached
     * entities.
     */
    private CachedEntityMatcher<ProcessCategoryEntity> byAppIdMatcher = new ProcessCategoryByAppIdMatcher();

    public ProcessCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessCategoryEntity> getManagedEntityClass() {
        return ProcessCategoryEntityImpl.class;
    }

    @Override
    public void insert(ProcessCategoryEntity entity) {
        // For a leaf with an application id, the code resolves the application's cloud and makes
        // the category whose applicationid equals the cloud id the parent. Example: appId A
        // belongs to cloud C. If a category with applicationid C exists, its id becomes the
        // parent; otherwise one is created for C.
        if (entity.isLeaf()) {
            String appId = entity.getApplicationId();
            if (WfUtils.isNotEmpty(appId)) {
                try {
                    DynamicObject dynamicObject = BizCloudServiceHelp.getBizCloudByAppID(appId);
                    String cloudId = (String) dynamicObject.getPkValue();
                    Long cloudProcateId = getProcateIdByApplicationId(cloudId);
                    if (StringUtils.isNotBlank(cloudProcateId)) {
                        entity.setParentId(cloudProcateId);
                    } else {
                        ProcessCategoryEntity parentProcessCategory = getCloudProcessCategory(dynamicObject);
                        // The cloud category is inserted before its id is read, so the child's
                        // parent id refers to a stored row. The next leaf from the same cloud then
                        // finds that category by applicationid.
                        super.insert(parentProcessCategory);
                        entity.setParentId(parentProcessCategory.getId());
                    }
                } catch (Exception e) {
                    // Any failure, such as an unknown appId, is logged, and the category gets the
                    // root as its parent instead of stopping the insert.
                    logger.error(String.format("appId[%s] is not exist, %s", appId, WfUtils.getExceptionStacktrace(e)));
                    entity.setParentId(getRootId());
                }
            }
            // A leaf with an empty application id is inserted with whatever parent id it already
            // carries.
            super.insert(entity);
        } else {
            // Non-leaf categories go directly under the root.
            entity.setParentId(getRootId());
            super.insert(entity);
        }
    }

    @Override
    public String getSelectFields() {
        return "id,number,isLeaf,parentId, applicationid, creatorid,createDate,modifierid,modifyDate,name,description";
    }


    @Override
    public Long getProcateIdByApplicationId(String applicationId) {
        EntityQueryBuilder<ProcessCategoryEntity> queryBuilder = new EntityQueryBuilder<>(this.getEntityName(), this.getSelectFields());
        queryBuilder.addFilter("applicationid", applicationId);
        // Returns the id of the first match, or null when no category has this application id.
        List<ProcessCategoryEntity> categories = this.getList(queryBuilder, byAppIdMatcher, applicationId, true);

        if (categories != null && !categories.isEmpty()) {
            return categories.get(0).getId();
        }

        return null;
    }

    @Override
    public String getEntityName() {
        return "wf_processcagetory";
    }


    /**
     * 根分类不存在时返回 null
     */
    @Override
    public ProcessCategoryEntity getRootEntity() {
        // The root is recognized only by this combination: applicationid "0", not a leaf, and
        // parentid 0. If several records match, the first one returned is used.
        EntityQueryBuilder<ProcessCategoryEntity> qb = createQueryBuilder()
                .addFilter("applicationid", "0")
                .addFilter("isleaf", Boolean.FALSE)
                .addFilter("parentid", 0);
        List<ProcessCategoryEntity> processCategoryEntities = findByQueryBuilder(qb);
        if (processCategoryEntities != null && processCategoryEntities.size() > 0) {
            return processCategoryEntities.get(0);
        }
        logger.error("根记录为空");
        return null;
    }

    @Override
    public DynamicObject[] getAllProcessCategory() {
        String properties = "id,number,isLeaf,parentId,name,description";
        // Excludes the record with id 0 and loads only the listed properties.
        QFilter filter = new QFilter("id", "not in", new Long[]{0L});
        return BusinessDataServiceHelper.load(getEntityName(), properties, new QFilter[]{filter});
    }


    private ProcessCategoryEntity getCloudProcessCategory(DynamicObject dynamicObject) {
        ProcessCategoryEntity procateEntity = new ProcessCategoryEntityImpl();
        // Copies the cloud's name and number and stores the cloud's id as applicationid, which is
        // the value getProcateIdByApplicationId matches on later.
        procateEntity.setName(dynamicObject.get("name").toString());
        procateEntity.setDescription("");
        procateEntity.setNumber((String) dynamicObject.get("number"));
        procateEntity.setApplicationId((String) dynamicObject.get("id"));
        procateEntity.setLeaf(false);
        procateEntity.setParentId(getRootId());
        return procateEntity;
    }

    private Long getRootId() {
        // Depends on getRootEntity finding a root record.
        return getRootEntity().getId();
    }
}
