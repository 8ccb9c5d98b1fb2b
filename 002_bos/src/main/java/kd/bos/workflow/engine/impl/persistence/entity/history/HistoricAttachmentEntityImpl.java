/*
 * Implements the attachment history record by keeping every property in the wrapped dynamicObject,
 * whose data type is wf_hiattachment as returned by getDynObjTypeName. Each setter writes under a
 * field key and the matching getter reads back under the same key, so the two spellings must stay
 * identical or the value will not round-trip. Id getters pass the stored long through normalizeId
 * before returning it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricAttachmentEntityImpl extends AbstractEntity implements HistoricAttachmentEntity {

    private static final long serialVersionUID = 1L;

    public HistoricAttachmentEntityImpl() {
    }

    /**
     * Wraps a data object that already exists, for example one loaded from storage, instead of
     * starting from the no-argument form.
     */
    public HistoricAttachmentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiattachment";
    }

    @Override
    public void setContentId(Long contentId) {
        dynamicObject.set("contentId", contentId);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setUrlId(Long urlId) {
        dynamicObject.set("urlId", urlId);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    @Override
    public Long getContentId() {
        return normalizeId(dynamicObject.getLong("contentId"));
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public Long getUrlId() {
        return normalizeId(dynamicObject.getLong("urlId"));
    }

    @Override
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userId"));
    }
}
