/*
 * Resolves EL properties whose name starts with "mc_" by running a configured extension parse
 * class and returning what it produces. getValue claims each such property and passes it, with the
 * held variable scope and the base value, to invokeExtPropParseMethod. That method looks up the
 * parse class for the property and either instantiates it in this process or calls it through
 * DispatchServiceHelper in another app. Before the call, it turns lists of multi-select basedata
 * entries into the referenced business objects. isMulBasedata decides which entries are converted,
 * and getKey only builds the identifier text for the error log; the resolver never writes values.
 */
package kd.bos.workflow.engine.impl.el;

import com.alibaba.fastjson.JSONObject;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELResolver;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.AgentBusinessModelImpl;
import kd.bos.workflow.engine.impl.AgentExecutionImpl;
import kd.bos.workflow.engine.impl.AgentTaskImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.engine.rule.ext.ExtExpressionPropUtil;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;
import kd.bos.workflow.exception.ExceptionUtil;

import org.apache.commons.beanutils.MethodUtils;

/**
 * @ClassName: ExtExpressionELResolver.java
 * @Description: el 表达式，解析器
 */
public class ExtExpressionELResolver extends ELResolver {

    /**
     * The logger is created for BusinessModelElResolver.class, so entries from this resolver
     * appear under that class's logger name.
     */
    protected static Log logger = LogFactory.getLog(BusinessModelElResolver.class);
    /**
     * APPID and CLASS are the keys read from a JSON parse-class definition; WF, WFS, BEC, BPM and
     * WFTASK are the app ids that run the parse class in this process instead of through a service
     * call.
     */
    private static final String APPID = "appid";
    private static final String WF = "wf";
    private static final String WFS = "wfs";
    private static final String BEC = "bec";
    private static final String BPM = "bpm";
    private static final String WFTASK = "wftask";
    private static final String CLASS = "class";
    /**
     * Set once in the constructor; it supplies the execution handed to every parse class.
     */
    protected VariableScope variableScope;

    public ExtExpressionELResolver(VariableScope variableScope) {
        super();
        this.variableScope = variableScope;
    }

    /*
     * (非 Javadoc)
     * <p>Title: getValue</p>
     * <p>Description:
     *     使用作为求值对象的属性ELResolver
     *     基本对象可以是上一个{@link ELResolver}的任何调用的结果 </p>
     *     当此方法返回后，如果属性成功解析，则必须调用{@link ELContext #setPropertyResolved(boolean)}
     * @param context <p>Overrides: </p>
     * @param base <p>Overrides: </p>
     * @param property <p>Overrides: </p>
     * @return <p>Overrides: </p>
     * @see ELResolver#getValue(ELContext, Object, Object)
     */
    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // Any base is accepted, because the "mc_" prefix alone selects this resolver: both a bare
        // mc_x and a chained obj.mc_x reach the extension parser, the latter with obj as the value
        // to parse.
        String propStr = String.valueOf(property.toString());
        if (WfUtils.isNotEmptyString(property) && propStr.startsWith("mc_")) {
            // Marked resolved before the parse runs, so the EL chain stops here even when the
            // parser returns null or throws.
            context.setPropertyResolved(true);
            //  调用扩展属性的解析类
            return invokeExtPropParseMethod(propStr, variableScope, base);
        }
        // Other properties leave the context unresolved, so later resolvers in the chain get to
        // try them.
        return null;
    }

    /**
     * 加载并执行扩展属性的解析类
     */
    public static Object invokeExtPropParseMethod(String number, VariableScope variableScope, Object preValue) {
        // The configured value is either a plain class name or a JSON object string carrying
        // "appid" and "class".
        String parseClass = ExtExpressionPropUtil.getPraseClassByNumber(number);
        //  是否通过微服务调用
        String appid = null;
        // flag true means a remote call. The JSON form is recognised by containing "appid" and
        // ending with "}"; for example, an appid outside the five local ids keeps flag true, while
        // "wf" or a blank appid turns it off.
        boolean flag = parseClass.contains(APPID) && parseClass.endsWith("}");
        if (flag) {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(parseClass);
            appid = (String) jsonObject.get(APPID);
            // A blank appid counts as wf, which makes the call local.
            appid = StringUtil.isBlank(appid) ? WF : appid;
            if (WF.equals(appid) || WFS.equals(appid) || BEC.equals(appid) || BPM.equals(appid) || WFTASK.equals(appid)) {
                flag = false;
            }
            // In both cases parseClass is reduced to the bare class name from the "class" key.
            parseClass = (String) jsonObject.get(CLASS);
        }
        // With no class configured, nothing runs and null is returned.
        if (WfUtils.isNotEmpty(parseClass)) {
            try {
                // The execution is the scope itself for business-model, execution and
                // precomputation scopes, and the task's execution for a task scope; any other
                // scope type leaves it null for the parser.
                AgentExecution execution = null;
                if (variableScope instanceof BusinessModelVariableScope) {
                    execution = (BusinessModelVariableScope) variableScope;
                } else if (variableScope instanceof ExecutionEntityImpl) {
                    execution = (ExecutionEntityImpl) variableScope;
                } else if (variableScope instanceof PreComputatorExecutionEntityImpl) {
                    execution = (PreComputatorExecutionEntityImpl) variableScope;
                } else if (variableScope instanceof TaskEntityImpl) {
                    execution = ((TaskEntityImpl) variableScope).getExecution();
                }
                // 多选基础资料解析成业务数据
                if (preValue instanceof List) {
                    List<?> preValues = (List<?>) preValue;
                    if (!preValues.isEmpty()) {
                        List<DynamicObject> multiRealData = new ArrayList<>();
                        boolean isBuild = false;
                        // Only the first element's type picks the branch: a flat list of
                        // DynamicObject, or a list of DynamicObjectCollection with one collection
                        // per row.
                        Object firstObj = preValues.get(0);
                        if (firstObj instanceof DynamicObject) {
                            for (DynamicObject obj : (List<DynamicObject>) preValues) {
                                if (isMulBasedata(obj)) {
                                    isBuild = true;
                                    // "fbasedataid" holds the referenced basedata object; it is
                                    // reloaded by primary key and entity name, and kept as
                                    // embedded when the name is empty or the key is null.
                                    DynamicObject realObj = (DynamicObject) obj.get("fbasedataid");
                                    String entityNumber = realObj.getDataEntityType().getName();
                                    Object pkValue = realObj.getPkValue();
                                    if (WfUtils.isNotEmpty(entityNumber) && pkValue != null) {
                                        realObj = WfUtils.findBusinessObject(String.valueOf(pkValue), entityNumber);
                                    }
                                    // Entries that are not multi-select basedata are not added to
                                    // multiRealData.
                                    multiRealData.add(realObj);
                                }
                            }
                        } else if (firstObj instanceof List) {
                            for (DynamicObjectCollection col : (List<DynamicObjectCollection>) preValues) {
                                if (col.isEmpty()) {
                                    continue;
                                }
                                for (DynamicObject obj : col) {
                                    if (isMulBasedata(obj)) {
                                        isBuild = true;
                                        DynamicObject realObj = (DynamicObject) obj.get("fbasedataid");
                                        String entityNumber = realObj.getDataEntityType().getName();
                                        Object pkValue = realObj.getPkValue();
                                        if (WfUtils.isNotEmpty(entityNumber) && pkValue != null) {
                                            realObj = WfUtils.findBusinessObject(String.valueOf(pkValue), entityNumber);
                                        }
                                        multiRealData.add(realObj);
                                    }
                                }
                            }
                        }
                        // The list is replaced only when at least one entry was converted;
                        // otherwise the original list reaches the parser unchanged.
                        if (isBuild) {
                            preValue = multiRealData;
                        }
                    }
                }
                if (flag) {
                    // 调用微服务，传入应用标识
                    Object executionImpl = getMicroServiceInvokeExecutionImpl(execution);
                    // Calls invokeParseExpression of IWorkflowService in the target app, passing
                    // the class name, the method name "parseExpression" and its two arguments.
                    return DispatchServiceHelper.invokeBOSService(appid, IWorkflowService.class.getSimpleName(), "invokeParseExpression", new Object[]{parseClass, "parseExpression", new Object[]{executionImpl, preValue}});
                } else {
                    // 本地运行
                    Class<IExtExpressionParse> cls = (Class<IExtExpressionParse>) ReflectUtil.loadClass(parseClass);
                    Constructor<?> cst = cls.getDeclaredConstructor();
                    return MethodUtils.invokeMethod(cst.newInstance(), "parseExpression", new Object[]{execution, preValue});
                }
            } catch (Exception e) {
                // Every failure, local or remote, is logged with the parsed value's key and the
                // property number, then rethrown as a condition-parse exception.
                logger.error("扩展的条件规则解析出错，参数：" + getKey(preValue) + "，扩展属性为：" + number);
                throw ExceptionUtil.createWFConditionParseException(number, variableScope, e);
            }
        }
        return null;
    }

    /**
     * 微服务入参
     *
     * @param execution		当前执行流
     * @return
     */
    private static Object getMicroServiceInvokeExecutionImpl(AgentExecution execution) {
        // Picks the wrapper by the execution's runtime type; a null execution or any unlisted type
        // yields null.
        Object executionImpl = null;
        if (execution instanceof BusinessModelVariableScope) {
            executionImpl = new AgentBusinessModelImpl((BusinessModelVariableScope) execution);
        } else if (execution instanceof ExecutionEntityImpl || execution instanceof PreComputatorExecutionEntityImpl) {
            executionImpl = new AgentExecutionImpl((DelegateExecution) execution);
        } else if (execution instanceof TaskEntityImpl) {
            executionImpl = new AgentTaskImpl((AgentTask) execution);
        }
        return executionImpl;
    }

    /**
     * 是否多选基础资料
     *
     * @param dynObj
     * @return
     */
    public static boolean isMulBasedata(DynamicObject dynObj) {
        // A null entry is never multi-select basedata.
        if (dynObj == null) {
            return false;
        }
        // The entry's own type name doubles as the field name looked up on the parent entity.
        String fieldName = dynObj.getDynamicObjectType().getName();
        // An entry counts only when its parent is a DynamicObject whose type declares that field
        // as a MulBasedataProp; entries without such a parent return false.
        if (dynObj.getParent() instanceof DynamicObject) {
            IDataEntityType dataParentEntityType = ((DynamicObject) dynObj.getParent()).getDataEntityType();
            if (dataParentEntityType.getProperties().get(fieldName) instanceof MulBasedataProp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the value's identifier for the error log only; null and empty lists give "".
     */
    private static String getKey(Object preValue) {
        String key = "";
        if (preValue == null) {
            return key;
        }
        if (preValue instanceof Long) {
            key = String.valueOf(preValue);
        } else if (preValue instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) preValue;
            // A single DynamicObject is logged by its "id" field.
            key = String.valueOf(dynObj.getLong("id"));
        } else if (preValue instanceof String) {
            key = preValue.toString();
        } else if (preValue instanceof List) {
            if (((List<?>) preValue).isEmpty()) {
                return "";
            }
            // A list of DynamicObject is joined by id: ids 1, 2, 3 build ",1,2,3", and
            // substring(1) leaves "1,2,3". Lists of other element types give "".
            if (((List<?>) preValue).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject d : (List<DynamicObject>) preValue) {
                    sb.append(',').append(d.get("id"));
                }
                if (sb.length() > 1) {
                    key = sb.substring(1);
                }
            }
        } else {
            key = preValue.toString();
        }
        return key;
    }

    /*
     * (非 Javadoc)
     * <p>Title: getType</p>
     * <p>Description: </p>
     * @param context
     * @param base
     * @param property
     * @return <p>Overrides: </p>
     * @see ELResolver#getType(ELContext, Object, Object)
     */
    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        // Every property is typed as Object, because the parse class decides the actual result
        // type.
        return Object.class;
    }

    /*
     * (非 Javadoc)
     * <p>Title: setValue</p>
     * <p>Description: </p>
     * @param context
     * @param base
     * @param property
     * @param value
     * @see ELResolver#setValue(ELContext, Object, Object, Object)
     */
    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // Nothing is stored; the call only logs, matching isReadOnly always returning true.
        logger.info("【sonar审计】不能为空方法");
    }

    /*
     * (非 Javadoc)
     * <p>Title: isReadOnly</p>
     * <p>Description: </p>
     * @param context
     * @param base
     * @param property
     * @return <p>Overrides: </p>
     * @see ELResolver#isReadOnly(ELContext, Object, Object)
     */
    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        return true;
    }

    /*
     * (非 Javadoc)
     * <p>Title: getFeatureDescriptors</p>
     * <p>Description: </p>
     * @param context
     * @param base
     * @return <p>Overrides: </p>
     * @see ELResolver#getFeatureDescriptors(ELContext, Object)
     */
    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        // No design-time property list is offered, since the set of "mc_" properties comes from
        // configuration.
        return null;
    }

    /*
     * (非 Javadoc)
     * <p>Title: getCommonPropertyType</p>
     * <p>Description: </p>
     * @param context
     * @param base
     * @return <p>Overrides: </p>
     * @see ELResolver#getCommonPropertyType(ELContext, Object)
     */
    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return Object.class;
    }

}
