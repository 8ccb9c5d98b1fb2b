/*
 * Defines the shared state of a node in a workflow graph. That state covers how it enters and
 * leaves (inSet, outSet), fork and join flags, exclusivity, compensation settings, a behavior
 * object and its incoming and outgoing sequence flows. Subclasses copy a node through setValues,
 * which chains to FlowElement's version and then rebuilds the flow lists from clones. inSet,
 * outSet, passTypeAfterInnerReject and compensationStrategy are plain strings, so nothing here
 * rejects values other than the constants.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public abstract class FlowNode extends FlowElement implements IntermediateThrow {

	/**
	 * 节点出站，向下执行流类型，所有流全部满足执行条件后执行
	 */
	public static final String OUTSET_LEAVEWHENALLMEET = "leavewhenallmeet";
	
	/**
	 * 节点出站，向下执行流类型，其中一个流满足执行条件，执行所有下行流
	 */
	public static final String OUTSET_LEAVEWHENONLYONE = "leavewhenonlyone";
	
	/**
	 * 任意一条流满足后，执行满足的执行流，后续的流程逐条执行，用于产生多条流程
	 */
	public static final String OUTSET_LEAVEWHENFRISTONE = "leavewhenfristone";
	
	/**
	 * 所有上行流到达后，节点执行
	 */
	public static final String INSET_ENTERWHENALLARRIVE = "enterwhenallarrive";
	
	/**
	 * 任意一条流到达后，执行一次，后续流达到后，若已执行过，则继续流转
	 */
	public static final String INSET_ENTERWHENFIRSTONE = "enterwhenfirstone";
	
	/**
	 * 任意一条流到达后执行
	 */
	public static final String INSET_ENTERWHENANYARRIVE = "enterwhenanyarrive";
	
	/**
	 * 节点审批通过，全部审批人同意通过
	 */
	public static final String PASSTYPEAFTERINNERREJECT_ALL = "all";
	
	public static final String PASSTYPEAFTERINNERREJECT_REJECT = "reject";
	
	protected String outSet = OUTSET_LEAVEWHENALLMEET;
	
	protected String inSet = INSET_ENTERWHENALLARRIVE;
	
	/**
	 * Boxed, so null means unset; setValues copies fork and join only when the source value is
	 * non-null.
	 */
	protected Boolean fork;
	
	protected Boolean join;
	/**
	 * 内部驳回后的处理
	 */
	protected String passTypeAfterInnerReject;
	
	protected String defaultFlow;
	
    /**
     * Starts true, and since setAsynchronous always stores true, only direct field access from
     * subclasses or this package can change it.
     */
    protected boolean asynchronous= true;

	/**
	 * Stored inverted, so the default false makes a new node exclusive; isExclusive/setExclusive
	 * and isNotExclusive/setNotExclusive are two views of this one field.
	 */
	protected boolean notExclusive;
	
	protected boolean triggerCompensation;
	
	protected String mapperThrowableCodes;
	
	/**
	 * The default refers to a constant declared below, which works because that static constant is
	 * already set when instances initialise.
	 */
	protected String compensationStrategy = STRATEGY_ONLYTOSAVEPOINT;
	
	/**
	 * 任意流转回滚至上一个补偿点
	 */
	public static final String STRATEGY_ALLTOSAVEPOINT = "allToSavePoint";
	
	/**
	 * 只能流转回滚至上一个补偿点
	 */
	public static final String STRATEGY_ONLYTOSAVEPOINT = "onlyToSavePoint";
	
	/**
	 * Both lists start empty rather than null, but their setters accept any list, including null.
	 */
	protected List<SequenceFlow> incomingFlows = new ArrayList<>();
	protected List<SequenceFlow> outgoingFlows = new ArrayList<>();
	
	/**
	 * Excluded from Jackson serialisation, so a node read back from JSON has a null behavior until
	 * one is set.
	 */
	@JsonIgnore
	protected Object behavior;

	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		// 所有节点始终为异步，忽略传入值
		this.asynchronous = true;
	}

	public boolean isExclusive() {
		return !notExclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.notExclusive = !exclusive;
	}

	public boolean isNotExclusive() {
		return notExclusive;
	}

	public void setNotExclusive(boolean notExclusive) {
		this.notExclusive = notExclusive;
	}

	public Object getBehavior() {
		return behavior;
	}

	public void setBehavior(Object behavior) {
		this.behavior = behavior;
	}
	
	public List<SequenceFlow> getIncomingFlows() {
		return incomingFlows;
	}
	
	public void setIncomingFlows(List<SequenceFlow> incomingFlows) {
		this.incomingFlows = incomingFlows;
	}

	public List<SequenceFlow> getOutgoingFlows() {
		return outgoingFlows;
	}

	public void setOutgoingFlows(List<SequenceFlow> outgoingFlows) {
		this.outgoingFlows = outgoingFlows;
	}

	public String getDefaultFlow() {
		return defaultFlow;
	}

	public void setDefaultFlow(String defaultFlow) {
		this.defaultFlow = defaultFlow;
	}

	public String getOutSet() {
		return outSet;
	}

	public void setOutSet(String outSet) {
		this.outSet = outSet;
	}

	public Boolean getFork() {
		return fork;
	}

	public void setFork(Boolean fork) {
		this.fork = fork;
	}

	public Boolean getJoin() {
		return join;
	}

	public void setJoin(Boolean join) {
		this.join = join;
	}

	public String getInSet() {
		return inSet;
	}

	public void setInSet(String inSet) {
		this.inSet = inSet;
	}

	public String getPassTypeAfterInnerReject() {
		return passTypeAfterInnerReject;
	}

	public void setPassTypeAfterInnerReject(String passTypeAfterInnerReject) {
		this.passTypeAfterInnerReject = passTypeAfterInnerReject;
	}

	@Override
	public boolean isTriggerCompensation() {
		return triggerCompensation;
	}

	@Override
	public void setTriggerCompensation(boolean triggercompensation) {
		this.triggerCompensation = triggercompensation;
	}

	@Override
	public String getMapperThrowableCodes() {
		return mapperThrowableCodes;
	}

	@Override
	public void setMapperThrowableCodes(String mapperthrowablecodes) {
		this.mapperThrowableCodes = mapperthrowablecodes;
	}

	/**
	 * Copies another node's settings into this one after FlowElement's fields. Behavior is shared
	 * by reference, not cloned, and join and fork keep this node's values when the source's are
	 * null. Both flow lists are replaced with fresh lists of SequenceFlow clones, so a source with
	 * null or empty lists leaves this node with empty lists, never null. The asynchronous call
	 * only keeps the field true.
	 */
	public void setValues(FlowNode otherNode) {
		super.setValues(otherNode);
        setAsynchronous(otherNode.isAsynchronous());
        setNotExclusive(otherNode.isNotExclusive());
        setBehavior(otherNode.getBehavior());
        setDefaultFlow(otherNode.getDefaultFlow());
        setOutSet(otherNode.getOutSet());
        setInSet(otherNode.getInSet());
        setPassTypeAfterInnerReject(otherNode.getPassTypeAfterInnerReject());
		if (otherNode.getJoin() != null)
			setJoin(otherNode.getJoin());
		if (otherNode.getFork() != null)
			setFork(otherNode.getFork());
        
        incomingFlows = new ArrayList<>();
        if (otherNode.getIncomingFlows() != null && !otherNode.getIncomingFlows().isEmpty()) {
        	for (SequenceFlow sequenceFlow : otherNode.getIncomingFlows()) {
                incomingFlows.add(sequenceFlow.clone());
            }
        }
        
        outgoingFlows = new ArrayList<>();
        if (otherNode.getOutgoingFlows() != null && !otherNode.getOutgoingFlows().isEmpty()) {
        	for (SequenceFlow sequenceFlow : otherNode.getOutgoingFlows()) {
        		outgoingFlows.add(sequenceFlow.clone());
            }
        }
    }
}
