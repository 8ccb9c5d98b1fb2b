/*
 * Describes an automatic task node: the bound entity (id, name, number), a list of extension
 * interface strings, a service executor string, and inbound and outbound message lists. clone goes
 * through setValues, which copies Task's state first and then this class's fields. The lists are
 * copied so the clone can change them without touching the source.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动执行节点：调用服务执行器或扩展接口
 */
public class AutoTask extends Task implements IMessageSupport, IEntitySupport {

	private static final long serialVersionUID = 1L;

	protected String entityId;

	protected String entityName;

	protected String entityNumber;

	protected List<String> extItf = new ArrayList<>();

	protected String serviceExecutor;

	protected List<MessageSendModel> inMsg = new ArrayList<>();

	protected List<MessageSendModel> outMsg = new ArrayList<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<String> getExtItf() {
		return extItf;
	}

	public void setExtItf(List<String> extItf) {
		this.extItf = extItf;
	}

	public String getServiceExecutor() {
		return serviceExecutor;
	}

	public void setServiceExecutor(String serviceExecutor) {
		this.serviceExecutor = serviceExecutor;
	}

	public List<MessageSendModel> getInMsg() {
		return inMsg;
	}

	public void setInMsg(List<MessageSendModel> inMsg) {
		this.inMsg = inMsg;
	}

	public List<MessageSendModel> getOutMsg() {
		return outMsg;
	}

	public void setOutMsg(List<MessageSendModel> outMsg) {
		this.outMsg = outMsg;
	}

	@Override
	public AutoTask clone() {
		AutoTask clone = new AutoTask();
		clone.setValues(this);
		return clone;
	}

	public void setValues(AutoTask otherElement) {
		super.setValues(otherElement);
		setEntityId(otherElement.getEntityId());
		setEntityName(otherElement.getEntityName());
		setEntityNumber(otherElement.getEntityNumber());
		// The string list is copied shallowly into a new ArrayList, which is enough because
		// strings are immutable; a null source list stays null here.
		setExtItf(otherElement.getExtItf() == null ? null : new ArrayList<>(otherElement.getExtItf()));
		setServiceExecutor(otherElement.getServiceExecutor());
		// Messages are cloned one by one; unlike extItf, a null source list leaves the target's
		// current list in place, which on a fresh clone is an empty list.
		if (otherElement.getInMsg() != null) {
			List<MessageSendModel> copy = new ArrayList<>();
			for (MessageSendModel item : otherElement.getInMsg()) {
				copy.add(item.clone());
			}
			setInMsg(copy);
		}
		if (otherElement.getOutMsg() != null) {
			List<MessageSendModel> copy = new ArrayList<>();
			for (MessageSendModel item : otherElement.getOutMsg()) {
				copy.add(item.clone());
			}
			setOutMsg(copy);
		}
	}

}
