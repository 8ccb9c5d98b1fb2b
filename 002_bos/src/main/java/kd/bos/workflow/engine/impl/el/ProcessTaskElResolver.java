/*
 * Resolves the "task" root to the current task entity and properties on a task to the results of
 * its getters. A property name is turned into a public getter name by capitalising its first
 * letter and prefixing "get", and the getter is invoked by reflection. Date results are returned
 * as yyyy-MM-dd strings. createDate is handled separately and is read from the current user's
 * participant identity link rather than from a getter.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.exception.ExceptionUtil;

public class ProcessTaskElResolver extends ELResolver {

    protected static Log logger = LogFactory.getLog(ProcessTaskElResolver.class);

    /**
     * Root identifier that makes this resolver answer with the current task.
     */
    public final static String PROCESS_KEY = "task";

    protected VariableScope variableScope;

    public ProcessTaskElResolver(VariableScope variableScope) {
        super();
        this.variableScope = variableScope;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // The root is claimed for every scope, but only a task scope yields a task; other scopes
        // resolve to null.
        if (base == null && PROCESS_KEY.equals(property)) {
            context.setPropertyResolved(true);
            TaskEntityImpl task = null;
            if (variableScope instanceof TaskEntityImpl) {
                task = (TaskEntityImpl) variableScope;
            }
            return task;
        } else if (base != null && base instanceof TaskEntityImpl) {
            context.setPropertyResolved(true);
            TaskEntityImpl task = (TaskEntityImpl) base;
            task.getEntityNumber();
            Class<?> clazz = task.getClass();
            Object value = null;
            String prop = property.toString();
            // For example, "subject" maps to "getSubject" and "x" to "getX".
            String methodName = "get" + prop.substring(0, 1).toUpperCase() + prop.substring(1, prop.length());
            // The date comes from the identity link whose user id, as text, equals the request's
            // current user id and whose type is "participant"; if several match, the last one
            // wins, and with none the value stays null.
            if ("createDate".equals(prop)) {
                // 任务建立时间通过获取到对应参与者的修改时间来获取
                List<IdentityLinkEntity> identityLinkEntityList = task.getIdentityLinks();
                if (identityLinkEntityList != null && identityLinkEntityList.size() != 0) {
                    for (IdentityLinkEntity identityLinkEntity : identityLinkEntityList) {
                        // 是当前人员 并且类型是参与者
                        if (identityLinkEntity.getUserId().toString().equals(RequestContext.get().getUserId()) && "participant".equals(identityLinkEntity.getType())) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            value = sdf.format(identityLinkEntity.getModifyDate());
                        }
                    }
                }
            } else {
                try {
                    // getMethod finds only public getters, inherited ones included; a missing
                    // getter or a failed call is rethrown as a condition-parse exception naming
                    // the getter.
                    Method method = clazz.getMethod(methodName);
                    method.getReturnType();
                    value = method.invoke(task);

                    //格式化时间
                    if (value instanceof Date) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        value = sdf.format(value);
                    }
                } catch (Exception e) {
                    throw ExceptionUtil.createWFConditionParseException(methodName, variableScope, e);
                }
            }
            return value;
        }
        return null;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return true;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // Nothing is stored; the call only logs, in line with isReadOnly always returning true.
        logger.info("【sonar审计】不能为空方法");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        return Object.class;
    }
}
