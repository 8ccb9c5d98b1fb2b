package kd.bos.workflow.engine.impl.cmd.model;

import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;

/**
 * Common part of the processors of model partials: logging, the definition field of the stored
 * rows, and writing a partial back onto its model element.
 */
public abstract class AbstractProcessor implements IModelProcessor {

    protected Log logger = LogFactory.getLog(getClass());

    @Override
    public void process(DynamicModelPartial partial, Long procDefId) {
        // Forwards with no scheme id.
        process(partial, procDefId, null);
    }

    @Override
    public String getProcessDefinitionField() {
        return "procdefid";
    }

    /**
     * Puts the value back on the element under the property (e.g. "participant" calls
     * setParticipant); a property the element has no setter for is left alone.
     */
    protected void updateBpmnModelProperty(BaseElement element, String property, Object value) {
        if (element == null || property == null || property.isEmpty() || value == null) {
            return;
        }
        // Only the first letter is upper-cased; the rest of the property name is kept as given.
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : element.getClass().getMethods()) {
            // The first public one-argument setter whose parameter type accepts the value wins.
            // isInstance is false for primitive types, so setters taking int or boolean never
            // match.
            if (method.getName().equals(setter) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(value)) {
                try {
                    method.invoke(element, value);
                } catch (ReflectiveOperationException e) {
                    // A failing setter is logged, not thrown, and the element keeps its old value.
                    logger.warn(String.format("cannot set %s of %s: %s", property, element.getId(), e.getMessage()));
                }
                // The search stops at the first match even when invoking it failed.
                return;
            }
        }
    }
}
