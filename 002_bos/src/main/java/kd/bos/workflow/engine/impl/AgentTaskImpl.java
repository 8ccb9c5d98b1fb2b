/*
 * Builds a serializable snapshot of an AgentTask. initTask copies the scalar fields and turns each
 * ILocaleString into a plain HashMap, and the getters rebuild an ILocaleString from that map with
 * LocaleString.fromMap on every call. The copying constructor also wraps the source task's
 * execution in an AgentExecutionImpl when it is a DelegateExecution, whereas AgentExecutionImpl
 * uses the no-arg constructor plus initTask so that no execution is attached. Participants are not
 * copied: getParticipants loads them on demand from historic identity links for the task id
 * through WorkflowService and caches a non-empty result.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AgentTaskImpl implements AgentTask, Serializable {

    private static final long serialVersionUID = 5404580343128489106L;
    private Long id;
    /**
     * Localized texts are kept as plain String maps, and a null source text stays null.
     */
    private Map<String, String> name;
    private Map<String, String> description;
    private Long processInstanceId;
    private Long processDefinitionId;
    private String taskDefinitionKey;
    private AgentExecutionImpl execution;
    private Long ownerId;
    private Long assigneeId;
    private String eventName;
    private String currentWFPlugin;
    private Map<String, String> entityName;
    private Map<String, String> subject;
    private Map<String, String> startName;
    private String entityNumber;
    private String businessKey;
    private Map<String, String> senderName;
    private String handleState;
    private String billNo;
    private Long starterId;
    /**
     * Stays null until getParticipants finds at least one identity link. While it is null, each
     * call queries the service again.
     */
    private Set<Long> participants;
    /**
     * Defaults to an empty map, so getVariable returns null instead of throwing when the source
     * task was not a TaskEntity.
     */
    private Map<String, Object> variables = new HashMap<>();

    public AgentTaskImpl() {
    }

    /**
     * A null task leaves every field null except variables, and execution stays null.
     */
    public AgentTaskImpl(AgentTask agentTask) {
        if (agentTask == null) {
            return;
        }
        initTask(agentTask);

        // 设置执行上下文
        if (agentTask.getExecution() instanceof DelegateExecution) {
            this.execution = new AgentExecutionImpl((DelegateExecution) agentTask.getExecution());
        }
    }

    /**
     * Declared final, so subclasses cannot change the copy that both this class's constructor and
     * AgentExecutionImpl rely on. A null task returns early and leaves the fields untouched.
     */
    protected final void initTask(AgentTask agentTask) {
        if (agentTask == null) {
            return;
        }

        this.id = agentTask.getId();
        this.name = localeStringToMap(agentTask.getName());
        this.description = localeStringToMap(agentTask.getDescription());
        this.processInstanceId = agentTask.getProcessInstanceId();
        this.processDefinitionId = agentTask.getProcessDefinitionId();
        this.taskDefinitionKey = agentTask.getTaskDefinitionKey();
        this.ownerId = agentTask.getOwnerId();
        this.assigneeId = agentTask.getAssigneeId();
        this.eventName = agentTask.getEventName();
        this.currentWFPlugin = agentTask.getCurrentWFPlugin();
        this.entityName = localeStringToMap(agentTask.getEntityName());
        this.subject = localeStringToMap(agentTask.getSubject());
        this.startName = localeStringToMap(agentTask.getStartName());
        this.entityNumber = agentTask.getEntityNumber();
        this.businessKey = agentTask.getBusinessKey();
        this.senderName = localeStringToMap(agentTask.getSenderName());
        this.handleState = agentTask.getHandleState();
        this.billNo = agentTask.getBillNo();
        this.starterId = agentTask.getStarterId();

        // Only TaskEntity sources provide variables. For any other AgentTask the empty default
        // remains.
        if (agentTask instanceof TaskEntity) {
            this.variables = ((TaskEntity) agentTask).getVariables();
        }

    }

    /**
     * Copies the entries into a new HashMap with putAll, so the snapshot stores its own map
     * instead of keeping the source ILocaleString.
     */
    private Map<String, String> localeStringToMap(ILocaleString localeString) {
        if (localeString == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.putAll(localeString);
        return map;
    }

    /**
     * Builds a fresh ILocaleString from the stored map on each getter call, and returns null when
     * the map is null.
     */
    private ILocaleString mapToLocaleString(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        return LocaleString.fromMap(map);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public ILocaleString getName() {
        return mapToLocaleString(name);
    }

    @Override
    public ILocaleString getDescription() {
        return mapToLocaleString(description);
    }

    @Override
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    @Override
    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    @Override
    public AgentExecution getExecution() {
        return execution;
    }

    @Override
    public Long getOwnerId() {
        return ownerId;
    }

    @Override
    public Long getAssigneeId() {
        return assigneeId;
    }

    /**
     * 获取任务参与人userid
     */
    public Set<Long> getParticipants() {
        // A cached non-empty set is returned without another service call.
        if (participants != null) {
            return participants;
        }
        Set<Long> userIds = null;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // 通过任务id获取任务参与人id
        List<HistoricIdentityLinkEntity> identityLinks = wfService.getTaskService().getHiParticipantByTaskId(id);
        // A null or empty result leaves participants null. The method then returns null, and the
        // next call queries again.
        if (identityLinks != null && !identityLinks.isEmpty()) {
            userIds = new HashSet<>(identityLinks.size());
            for (HistoricIdentityLinkEntity identityLink : identityLinks) {
                // The HashSet removes duplicates: links for users 1, 2 and 1 give the set {1, 2}.
                userIds.add(identityLink.getUserId());
            }
            participants = userIds;
        }
        return participants;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public String getCurrentWFPlugin() {
        return currentWFPlugin;
    }

    @Override
    public ILocaleString getEntityName() {
        return mapToLocaleString(entityName);
    }

    @Override
    public ILocaleString getSubject() {
        return mapToLocaleString(subject);
    }

    @Override
    public ILocaleString getStartName() {
        return mapToLocaleString(startName);
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public String getBusinessKey() {
        return businessKey;
    }

    @Override
    public ILocaleString getSenderName() {
        return mapToLocaleString(senderName);
    }

    @Override
    public String getHandleState() {
        return handleState;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }

    @Override
    public Long getStarterId() {
        return starterId;
    }

    /**
     * Reads only the variables copied from a TaskEntity source; keys absent from the map return
     * null.
     */
    public Object getVariable(String variableName) {
        return variables.get(variableName);
    }
}
