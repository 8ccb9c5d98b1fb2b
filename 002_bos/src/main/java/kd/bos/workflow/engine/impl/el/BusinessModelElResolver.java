/*
 * Lets expressions read the bill, leaving every other lookup to the next resolvers of the
 * composite. getValue serves the top-level identifier through getModel and a bill's declared
 * properties directly. getModel prefers a bill already held in the scope's transient variables and
 * loads one only when none is there.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;

/**
 * Resolves the bill of the scope in expressions: the identifier "model" is the bill (the
 * transient variable "model" when set, otherwise the bill loaded from the scope's entity number
 * and business key), and "model.field" reads the bill's property.
 */
public class BusinessModelElResolver extends ELResolver {

    private static final Log logger = LogFactory.getLog(BusinessModelElResolver.class);

    public static final String MODEL_KEY = "model";

    protected VariableScope variableScope;

    public BusinessModelElResolver(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // Base null means a top-level identifier. It is marked resolved even when getModel returns
        // null, so "model" then evaluates to null instead of reaching later resolvers.
        if (base == null && MODEL_KEY.equals(property)) {
            context.setPropertyResolved(true);
            return getModel();
        }
        // Only properties the bill declares are taken. For "model.billno" on a bill without
        // billno, nothing is resolved, so the later resolvers, such as the bean resolver, get
        // their turn.
        if (base instanceof DynamicObject && property != null) {
            DynamicObject obj = (DynamicObject)base;
            String prop = property.toString();
            if (obj.containsProperty(prop)) {
                context.setPropertyResolved(true);
                return obj.get(prop);
            }
        }
        // The property is left unresolved here, so the composite ignores this null and asks the
        // next resolver.
        return null;
    }

    protected DynamicObject getModel() {
        // A transient "model" set on the scope, for example by an earlier call, is used without a
        // lookup.
        Object transientModel = variableScope == null ? null : variableScope.getTransientVariable(MODEL_KEY);
        if (transientModel instanceof DynamicObject) {
            return (DynamicObject)transientModel;
        }
        if (variableScope instanceof IBusinessModel) {
            IBusinessModel businessModel = (IBusinessModel)variableScope;
            String businessKey = businessModel.getBusinessKey();
            String entityNumber = businessModel.getEntityNumber();
            // Both values are needed; if either is empty, the code falls through to the log line
            // and returns null.
            if (WfUtils.isNotEmpty(businessKey) && WfUtils.isNotEmpty(entityNumber)) {
                DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
                // A failed lookup is not kept, so the next call queries again.
                if (model != null) {
                    // Kept for the rest of the evaluation so the bill is loaded once.
                    variableScope.setTransientVariable(MODEL_KEY, model);
                }
                return model;
            }
        }
        logger.info("no business model in the expression scope");
        return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // the bill is read only in expressions
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        // Every property is read-only here, matching setValue, which ignores writes.
        return true;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }
}
