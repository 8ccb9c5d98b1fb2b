/*
 * Adds writable, persistent fields to the repository Model view of a process model. It keeps
 * references by id to the BPMN XML, the PNG image and the topology graph, the bound entity given
 * by both getEntraBill and getEntraBillId, the organisation unit and view, and the type and
 * operation markers. It also holds creator and modifier ids, publish and discard flags, an
 * application id and a business id. Name and description each have a String setter and an
 * ILocaleString setter, so plain text and per-language text can both be stored.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.repository.Model;

public interface ModelEntity extends Model, Entity {
    /**
     * Per-language overload; the String overload below takes plain text.
     */
    void setName(ILocaleString aName);

    void setName(String name);

    /**
     * bpmnxml id
     *
     * @return id
     */
    public Long getBPMNXMLID();

    public void setBPMNXMLID(Long id);

    /**
     * png图片id
     *
     * @return
     */
    public Long getPNGID();

    public void setPNGID(Long id);

    /**
     * 模型拓扑图id
     *
     * @return
     */
    public Long getGraphId();

    public void setGraphId(Long graphId);

    /**
     * 实体id
     *
     * @return
     */
    public String getEntraBillId();

    /**
     * 实体id
     */
    public void setEntraBillId(String entraBillId);

    /**
     * 国际化字段
     *
     * @return
     */
    public ILocaleString getDescription();

    /**
     * Plain-text overload; getDescription always returns an ILocaleString.
     */
    public void setDescription(String description);

    /**
     * 设置国际化字段
     *
     * @param description
     */
    public void setDescription(ILocaleString description);

    /**
     * Kept apart from getEntraBillId; the two use the keys entrabill and entrabillid.
     */
    public String getEntraBill();

    public void setEntraBill(String entraBill);

    public Long getOrgUnitId();

    public void setOrgUnitId(Long orgUnitId);

    public String getOrgViewId();

    public void setOrgViewId(String orgViewId);

    /**
     * 操作标记
     *
     * @return String
     */
    public String getOperation();

    /**
     * 操作标记
     *
     * @param operation
     */
    public void setOperation(String operation);

    /**
     * 流程类型
     *
     * @return
     */
    public String getType();

    /**
     * 流程类型
     *
     * @param type
     */
    public void setType(String type);

    public void setModifierId(Long modifierId);

    public Long getModifierId();

    public void setCreatorId(Long creatorId);

    public Long getCreatorId();

    /**
     * Primitive booleans, so publish and discard are never null.
     */
    public void setPublish(boolean publish);

    public boolean isPublish();

    public void setDiscard(boolean discard);

    public boolean isDiscard();

    /**
     * Returns a String id, while the creator and modifier ids are Longs.
     */
    public String getApplicationId();

    public void setApplicationId(String applicationId);

    public String getBusinessId();

    public void setBusinessId(String businessId);
}
