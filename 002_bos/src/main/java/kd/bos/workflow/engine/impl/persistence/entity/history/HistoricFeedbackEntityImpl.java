/*
 * Binds the feedback history entity to the wf_hifeedback data type. It adds no property accessors
 * beyond what AbstractEntity provides.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricFeedbackEntityImpl extends AbstractEntity implements HistoricFeedbackEntity {

    private static final long serialVersionUID = 1L;

    public HistoricFeedbackEntityImpl() {
    }

    public HistoricFeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hifeedback";
    }
}
