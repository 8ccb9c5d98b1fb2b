package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;


public class HistoricAttachmentEntityImpl extends AbstractEntity implements HistoricAttachmentEntity {

    private static final long serialVersionUID = 1L;

    public HistoricAttachmentEntityImpl() {
    }

    public HistoricAttachmentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiattachment";
    }
}
