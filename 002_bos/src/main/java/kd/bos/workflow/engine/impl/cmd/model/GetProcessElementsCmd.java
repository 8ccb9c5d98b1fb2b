/*
 * Converts the deployed BPMN definition of a process, chosen by number and optional version, into
 * WF* beans for its nodes and sequence flows. execute checks the parameters, the query picks the
 * matching definition with the highest id, and each element whose type is mapped in classMap is
 * copied property by property through reflective recursion. A ConvertContext carries the dotted
 * property path and the stack of list item ids that multi-language keys are built from. The
 * multiLangDatas and propertyPath fields hold state for one run, and links and default-flow flags
 * are wired between the converted elements at the end.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSONObject;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAutoTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.engine.dynprocess.freeflow.WFUserTask;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFIllegalArgumentException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * 获取流程节点
 */
public class GetProcessElementsCmd implements Command<List<WFFlowElement>>, Serializable {
    private static final long serialVersionUID = -3159986007795118482L;
    private Log log = LogFactory.getLog(this.getClass());
    public static final String PARAM_PROCESSNUMBER = "number";
    public static final String PARAM_VERSION = "version";

    /**
     * A version equal to this string, like an empty one, selects the newest definition instead of
     * filtering by version.
     */
    private String VERSION_LATEST = "latest";

    /**
     * Maps a BPMN element type to the class it becomes; several types share WFFlowNode, WFUserTask
     * or WFAuditTask, and a type absent here is logged and left out of the result.
     */
    private static Map<String, Class<?>> classMap = new HashMap<>();
    /**
     * Per-instance cache of each target class's property descriptors, filled lazily by
     * getClassProperties.
     */
    private Map<Class<?>, List<PropertyDescriptor>> propertyMap = new HashMap<>();
    /**
     * Maps the path of a localized property to a key template: the first %s takes the node id and
     * each later %s an item id in nesting order, so
     * decisionOptions.[id].rejectOptions.[itemId].name with ids n, o, r becomes
     * n.decisionOptions.[o].rejectOptions.[r].name.
     */
    private static Map<String, String> multiPropMap = new HashMap<>();

    static {
        classMap.put("SequenceFlow", WFSequenceFlow.class);
        classMap.put("StartSignalEvent", WFFlowNode.class);
        classMap.put("EndNoneEvent", WFFlowNode.class);

        classMap.put("UserTask", WFUserTask.class);
        classMap.put("AuditTask", WFAuditTask.class);
        classMap.put("YunzhijiaTask", WFJointAuditTask.class);

        classMap.put("AutoTask", WFAutoTask.class);
        classMap.put("NotifyTask", WFFlowNode.class);

        classMap.put("BoundaryErrorEvent", WFFlowNode.class);
        classMap.put("WaitTask", WFFlowNode.class);

        classMap.put("InclusiveGateway", WFFlowNode.class);

        classMap.put("SSCApprove", WFAuditTask.class);

        classMap.put("SSCImageUpload", WFUserTask.class);
        classMap.put("SSCImageUploadNew", WFUserTask.class);

        multiPropMap.put("name", "%s.name");
        multiPropMap.put("autoAudit.autoOpinionWhenMatch", "%s.autoAudit.autoOpinionWhenMatch");
        multiPropMap.put("autoAudit.processHandler", "%s.autoAudit.processHandler");
        multiPropMap.put("decisionOptions.[id].name", "%s.decisionOptions.[%s].name");
        multiPropMap.put("decisionOptions.[id].rejectOptions.[itemId].name",
            "%s.decisionOptions.[%s].rejectOptions.[%s].name");
        multiPropMap.put("entraBillName", "%s.entraBillName");
    }

    private Map<String, String> params;
    private JSONObject multiLangDatas;

    /**
     * Path of the property most recently entered by createElement, kept so the error log in
     * execute can name it.
     */
    private String propertyPath;

    public GetProcessElementsCmd(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public List<WFFlowElement> execute(CommandContext commandContext) {
        if (this.params == null || this.params.isEmpty()) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("参数不能为空！", "GetProcessElementsCmd_1", "bos-wf-engine"));
        }
        String processNumber = this.params.get(PARAM_PROCESSNUMBER);
        if (WfUtils.isEmpty(processNumber)) {
            throw new WFIllegalArgumentException(
                ResManager.loadKDString("参数流程编码(number)不能为空！", "GetProcessElementsCmd_2", "bos-wf-engine"));
        }
        String version = this.params.get(PARAM_VERSION);
        try {
            return getProcessElements(commandContext, processNumber, version);
        } catch (Exception e) {
            log.error(String.format("An exception occurred while processing %s! %s", this.propertyPath,
                WfUtils.getExceptionStacktrace(e)));
            throw new WFException(
                String.format(ResManager.loadKDString("获取流程节点失败，原因：%s", "GetProcessElementsCmd_3", "bos-wf-engine"),
                    e.getMessage()));
        }
    }

    /**
     * 查询流程
     * 
     * @param commandContext
     * @param processNumber
     * @param version
     * @return
     */
    private List<WFFlowElement> getProcessElements(CommandContext commandContext, String processNumber,
        String version) {
        ProcessDefinitionEntityManager procDefManager = commandContext.getProcessDefinitionEntityManager();
        EntityQueryBuilder<ProcessDefinitionEntity> queryBuilder = procDefManager.createQueryBuilder();
        queryBuilder.addFilter("key", processNumber);
        // Only a non-empty version other than latest narrows the query; otherwise every version of
        // the process key matches.
        if (WfUtils.isNotEmpty(version) && !VERSION_LATEST.equals(version)) {
            queryBuilder.addFilter("version", version);
        }
        // Sorting by id descending makes the first row the definition with the highest id, the one
        // used when several match.
        String orderBy = String.format("%s DESC", "id");
        queryBuilder.orderBy(orderBy);
        List<ProcessDefinitionEntity> procDefs = procDefManager.findByQueryBuilder(queryBuilder);
        if (procDefs == null || procDefs.isEmpty()) {
            log.error(String.format("Cann't found the ProcessDefinition! %s %s", processNumber, version));
            return null;
        }
        ProcessDefinitionEntity procDef = procDefs.get(0);
        ResourceEntity resource = commandContext.getResourceEntityManager().findById(procDef.getResourceId());

        try {
            // Conversion failures are logged and turned into a null result here, so they do not
            // reach the WFException in execute.
            return getProcessElements(commandContext, procDef, resource);
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }

        return null;
    }

    /**
     * convert FlowElement to WFFlowElement
     * 
     * @param commandContext
     * @param procDef
     * @param resource
     * @return list of WFFlowElement
     */
    private List<WFFlowElement> getProcessElements(CommandContext commandContext, ProcessDefinitionEntity procDef,
        ResourceEntity resource) {
        List<WFFlowElement> elements = null;
        if (resource == null) {
            log.error(String.format("Cann't found resource from ProcessDefinition %s!", procDef.getId()));
            return elements;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
        // Stored in a field because getMultiPropValue reads it during the recursive conversion
        // below.
        multiLangDatas = BpmnModelUtil.getMultiLangDatasFromResource(resource);

        List<FlowElement> flowElements = bpmnModel.getMainProcess().getFlowElementList();
        int size = flowElements.size();
        elements = new ArrayList<>(size);
        Map<String, WFFlowElement> elementMap = new HashMap<String, WFFlowElement>(size);
        for (FlowElement flowElement : flowElements) {
            String type = flowElement.getType();
            // Elements are converted in model order; an unmapped type is skipped, and an element
            // whose conversion throws is logged and kept out of both the list and the map.
            Class<?> clazz = classMap.get(type);
            if (clazz == null) {
                log.error(String.format("Cann't found the class of type %s!", type));
                continue;
            }
            String nodeId = flowElement.getId();
            WFFlowElement element = null;
            try {
                element = (WFFlowElement)createElement(clazz, flowElement, new ConvertContext(nodeId));
                elements.add(element);
                elementMap.put(nodeId, element);
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        // Runs only after every element exists, because relations are resolved by id through
        // elementMap.
        initElementRelation(elementMap, flowElements);
        return elements;
    }

    /**
     * 设置节点间流转信息
     * 
     * @param elementMap
     * @param flowElements
     */
    private void initElementRelation(Map<String, WFFlowElement> elementMap, List<FlowElement> flowElements) {
        FlowNode flowNode = null;
        for (FlowElement flowElement : flowElements) {
            if (flowElement instanceof FlowNode) {
                // 节点
                flowNode = (FlowNode)flowElement;
                WFFlowElement element = elementMap.get(flowNode.getId());
                // Each outgoing flow is added to its target's incomings under the flow id, and the
                // target is appended to this node's next nodes; both are taken from the converted
                // elements.
                List<SequenceFlow> flows = flowNode.getOutgoingFlows();
                for (SequenceFlow flow : flows) {
                    WFFlowNode node = (WFFlowNode)elementMap.get(flow.getTargetRef());
                    WFSequenceFlow wfFlow = (WFSequenceFlow)elementMap.get(flow.getId());
                    node.getIncomings().put(wfFlow.getId(), wfFlow);
                    element.getNextNodes().add(node);
                }
            } else if (flowElement instanceof SequenceFlow) {
                // 标记默认流向
                SequenceFlow sequenceFlow = (SequenceFlow)flowElement;
                WFSequenceFlow wfSequenceFlow = (WFSequenceFlow)elementMap.get(sequenceFlow.getId());
                // A flow is default when its id equals the defaultFlow of its source node.
                flowNode = (FlowNode)sequenceFlow.getSourceFlowElement();
                if (sequenceFlow.getId().equals(flowNode.getDefaultFlow())) {
                    wfSequenceFlow.setDefaultflow(true);
                }
            }
        }
    }

    /**
     * create element instance
     * 
     * @param clazz
     * @param oriElement
     * @param context
     * @return
     */
    private Object createElement(Class<?> clazz, Object oriElement, ConvertContext context) {
        // Each property of the new instance is read from the same-named property of oriElement; a
        // property whose read or conversion throws is logged and left unset while the rest
        // continue.
        Object element = TypesContainer.createInstance(clazz);
        List<PropertyDescriptor> props = getClassProperties(element);

        for (PropertyDescriptor prop : props) {
            String name = prop.getName();
            Class<?> propertyType = prop.getPropertyType();
            Object oriValue = null;
            try {
                oriValue = GraphCodecUtils.safeGetPropertyValue(oriElement, name);
                Method setMethod = prop.getWriteMethod();
                if (setMethod == null || oriValue == null) {
                    continue;
                }
                
                Object value = oriValue;
                // Multi-language keys are looked up by the full path, so each segment added here
                // is removed by pathToBack before the next property.
                context.pathAppend(name);
                propertyPath = context.getPath(); // backup property path

                // Localized properties are not copied; their value is rebuilt from multiLangDatas
                // under the key derived from the current path.
                if (LocaleString.class.equals(propertyType) || ILocaleString.class.equals(propertyType)) {
                    // 多语处理
                    value = getMultiPropValue(oriElement, oriValue, context);
                } else {
                    // An unassignable source becomes String.valueOf for a String target and
                    // otherwise a recursive createElement sharing this context, which forms nested
                    // paths such as autoAudit.processHandler.
                    if (!isSameClass(propertyType, oriValue.getClass())) {
                        if (String.class.equals(propertyType)) {
                            value = String.valueOf(oriValue);
                        } else {
                            value = createElement(propertyType, oriValue, context);
                        }
                    } else if (List.class.equals(propertyType) || Set.class.equals(propertyType)) {
                        // The declared field supplies the generic item type; if clazz has no such
                        // field the property is skipped, with the path popped first to keep it
                        // balanced.
                        Field field = ReflectUtil.getField(name, clazz);
                        if (field == null) {
                            log.info(String.format("%s has no field %s!", clazz, name));
                            context.pathToBack();
                            continue;
                        }
                        value = createCollectionElement(field, (Collection<?>)oriValue, context);
                    }
                }
                // Any other compatible value, including a boxed primitive matched by isSameClass,
                // goes to the setter unchanged.
                setMethod.invoke(element, value);
                context.pathToBack();
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        return element;
    }

    /**
     * copy array field
     * 
     * @param field
     * @param collection
     * @param context
     * @return
     */
    private Collection<?> createCollectionElement(Field field, Collection<?> collection, ConvertContext context) {
        // The result is created from the source collection's own class; an empty source returns it
        // at once, and if the field has no type argument it is returned with no items.
        @SuppressWarnings({"rawtypes", "unchecked"})
        Collection<Object> array = (Collection)TypesContainer.createInstance(collection.getClass());
        if (collection.isEmpty()) {
            return array;
        }
        Type genericType = field.getGenericType();
        if (genericType instanceof ParameterizedType) {
            ParameterizedType itemType = (ParameterizedType)genericType;
            Class<?> itemClass = (Class<?>)itemType.getActualTypeArguments()[0];
            String path = context.getPath();
            String property = getProperty(path);
            // The unique key name comes from the last path segment, e.g. decisionOptions for
            // a.decisionOptions.
            String uniqueKey = BpmnDiffUtil.getListElementUniqueKey(property);
            // One [key] segment covers all items; each item's id is pushed around its conversion
            // so nested localized paths can fill their [%s] slots, and the segment is removed
            // after the loop.
            context.pathAppend(String.format("[%s]", uniqueKey));
            for (Object item : collection) {
                String itemId = null;
                try {
                    itemId = getUniqueKeyValue(item, uniqueKey);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
                context.pushListItemId(itemId);
                array.add(createElement(itemClass, item, context));
                context.popListItemId();
            }
            context.pathToBack();
        }

        return array;
    }

    /**
     * 判断类型是否接近
     * 
     * @param targetClass
     * @param originClass
     * @return
     */
    private boolean isSameClass(Class<?> targetClass, Class<?> originClass) {
        // Compatible means assignable, or one of the int, long, double or boolean
        // primitive/wrapper pairs in either direction; any other mismatch sends the value to a
        // conversion in createElement.
        if (targetClass.isAssignableFrom(originClass)) {
            return true;
        }
        if (int.class.equals(targetClass) && Integer.class.equals(originClass)
            || int.class.equals(originClass) && Integer.class.equals(targetClass)) {
            return true;
        } else if (long.class.equals(targetClass) && Long.class.equals(originClass)
            || long.class.equals(originClass) && Long.class.equals(targetClass)) {
            return true;
        } else if (double.class.equals(targetClass) && Double.class.equals(originClass)
            || double.class.equals(originClass) && Double.class.equals(targetClass)) {
            return true;
        } else if (boolean.class.equals(targetClass) && Boolean.class.equals(originClass)
            || boolean.class.equals(originClass) && Boolean.class.equals(targetClass)) {
            return true;
        }
        return false;
    }

    /**
     * 获取多语属性的值
     * 
     * @param oriElement
     * @param oriValue
     * @param context
     * @return
     */
    private ILocaleString getMultiPropValue(Object oriElement, Object oriValue, ConvertContext context) {
        ILocaleString result = null;
        String path = context.getPath();
        // Only paths listed in multiPropMap resolve; an unlisted path is logged and yields null,
        // which the setter then receives.
        String keyTpl = multiPropMap.get(path);
        if (keyTpl != null) {
            String nodeId = context.getNodeId();
            String realPath;
            // A [ in the path means the property lies inside a list, so the template takes the
            // node id then every pushed item id; otherwise only the node id, e.g. name on node n
            // gives n.name.
            if (path.indexOf('[') > -1) {
                realPath = String.format(keyTpl, context.getListParams());
            } else {
                realPath = String.format(keyTpl, nodeId);
            }
            result = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, realPath, (String)oriValue);
        } else {
            log.error(String.format("MultilLang property %s's path undefined!", path));
        }
        return result;
    }

    /**
     * 获取class的属性
     * 
     * @param element
     * @return
     */
    private List<PropertyDescriptor> getClassProperties(Object element) {
        Class<?> clazz = element.getClass();
        // Keyed by the runtime class, so each class is introspected once per command instance.
        List<PropertyDescriptor> props = propertyMap.get(clazz);
        if (props == null) {
            props = getProperties(clazz);
            propertyMap.put(clazz, props);
        }
        return props;
    }

    private List<PropertyDescriptor> getProperties(Class<?> clazz) {
        PropertyDescriptor[] descriptors = PropertyUtils.getPropertyDescriptors(clazz);
        List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>(descriptors.length);
        for (PropertyDescriptor descriptor : descriptors) {
            // Class-typed properties, such as the one from getClass, are excluded so they are
            // never copied.
            if (!Class.class.equals(descriptor.getPropertyType())) {
                properties.add(descriptor);
            }
        }
        return properties;
    }

    /**
     * get the last property name of propertyPath
     * 
     * @param propertyPath
     * @return
     */
    private String getProperty(String propertyPath) {
        // With no dot, lastIndexOf returns -1 and the whole path is returned; a.b.c gives c.
        int index = propertyPath.lastIndexOf('.');
        return propertyPath.substring(index + 1);
    }

    /**
     * get value of the uniquekey property
     * 
     * @param object
     * @param uniqueKey
     * @return the value of unique key
     */
    private String getUniqueKeyValue(Object object, String uniqueKey) {
        try {
            // A null key value becomes the string "null" through String.valueOf, while a read that
            // throws yields null.
            return String.valueOf(GraphCodecUtils.safeGetPropertyValue(object, uniqueKey));
        } catch (Exception e) {
            log.error(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * Conversion state for one top-level element: its id, the dot-separated property path and a
     * stack of list item ids, which callers must append and remove in matching pairs.
     */
    private static class ConvertContext {
        private String nodeId;
        private StringBuilder path;
        private Stack<String> itemIds;

        public ConvertContext(String nodeId) {
            this.nodeId = nodeId;
            this.path = new StringBuilder();
            this.itemIds = new Stack<String>();
        }

        public String getNodeId() {
            return this.nodeId;
        }

        /**
         * Cuts from the last dot to the end; with no dot the path is cleared, so
         * decisionOptions.[id] becomes decisionOptions and name becomes empty.
         */
        public void pathToBack() {
            int index = path.lastIndexOf(".");
            path.delete(Math.max(0, index), path.length());
        }

        public void pathAppend(String property) {
            if (path.length() > 0) {
                path.append('.');
            }
            path.append(property);
        }

        public String getPath() {
            return path.toString();
        }

        public String pushListItemId(String itemId) {
            return itemIds.push(itemId);
        }

        public String popListItemId() {
            return itemIds.pop();
        }

        /**
         * The node id comes first, then item ids from outermost to innermost list, since a Stack
         * iterates bottom to top; this order matches the %s slots of the multiPropMap templates.
         */
        public Object[] getListParams() {
            List<String> params = new ArrayList<>(itemIds.size() + 1);
            params.add(nodeId);
            params.addAll(itemIds);
            return params.toArray();
        }
    }
}
