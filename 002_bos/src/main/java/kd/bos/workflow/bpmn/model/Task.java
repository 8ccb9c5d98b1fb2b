/*
 * Abstract base for tasks that adds a Variable list to Activity: setValues deep-copies another
 * task's variables, setVariables rebuilds the list from Variable objects or plain maps, and
 * copyForMessage applies a value swap to each message's rule.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 *  任务类
 */
public abstract class Task extends Activity{
	
	protected List<Variable> variables = new ArrayList<Variable>();

	public void setValues(Task otherElement) {
		
		super.setValues(otherElement);
		// A new list is assigned and each variable is cloned, so this task shares neither the list
		// nor its entries with otherElement.
		this.variables = new ArrayList<Variable>();
		if(otherElement.getVariables() != null && !otherElement.getVariables().isEmpty()) {
			for(Variable variable : otherElement.getVariables()) {
				this.variables.add(variable.clone());
			}
		}
	}
	
	public List<Variable> getVariables() {
		return variables;
	}

	
	public void setVariables(List<Object> variables) {
		
		// Null or empty input leaves the current variables untouched rather than clearing them.
		if(variables==null || variables.isEmpty()) {
			return;
		}
		this.variables.clear();
		// Elements that are neither a Variable nor a Map are skipped without notice.
		for(Object obj : variables) {
			if(obj instanceof Variable) {
				Variable variable = (Variable)obj;
				// The caller's Variable object is stored itself, and is given a generated id when
				// its id is empty.
				if(WfUtils.isEmpty(variable.getId())) {
					variable.setId(BpmnDiffUtil.getListElementId("variables"));
				}
				this.variables.add(variable);
			}else if(obj instanceof Map){
				this.variables.add(this.convertMapToVariable((Map<String,Object>)obj));
			}
		}
	}
	
	private Variable convertMapToVariable(Map<String,Object> map) {
		
		Variable variable = new Variable();
		if(WfUtils.isEmpty(variable.getId())) {
			variable.setId(BpmnDiffUtil.getListElementId("variables"));
		}
		variable.setName((String)map.get("name"));
		variable.setNumber((String)map.get("number"));
		variable.setType((String)map.get("type"));
		variable.setDefaultValue(map.get("defaultValue"));
		variable.setDescription((String)map.get("description"));
		Object builtIn = map.get("builtIn");
		// For example, "TRUE" or Boolean.TRUE gives true, while "yes" or a missing key gives
		// false.
		variable.setBuiltIn(builtIn!=null?Boolean.parseBoolean(String.valueOf(builtIn)):false);
		return variable;
	}
	
	protected void copyForMessage(List<MessageSendModel>msgs,String oldValue,String newValue){
		
		if(WfUtils.isNotEmptyForCollection(msgs)){
			for(MessageSendModel msg:msgs){
				// The inherited copyForConditionalRuleEntity is called with each message's rule
				// and the old and new values.
				super.copyForConditionalRuleEntity(msg.getRule(), oldValue, newValue);
			}
		}
	}

}
