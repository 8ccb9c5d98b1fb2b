/*
 * Backs a feedback entity with a wf_feedback dynamic object and adds no fields; its two
 * constructors either take no row or wrap a loaded one.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class FeedbackEntityImpl extends AbstractEntity implements FeedbackEntity {

    private static final long serialVersionUID = 1L;

    public FeedbackEntityImpl() {
    }

    public FeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_feedback";
    }
}
