/*
 * Holds per-task handling state on top of AgentTaskHandleContext: the BPMN model, the user-task
 * element and a variable map. Its main job is working out the PC and mobile form keys lazily. The
 * bill settings of a non-"BillTask" element come first, then the task's own keys. An approval form
 * configured for the entity overrides the PC key. If still empty, the keys default to the entity
 * number and the entity number plus "_mob".
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class TaskHandleContext extends AgentTaskHandleContext {

  private BpmnModel bpmnModel = null;
  private UserTask flowElement;
  protected Map<String, Object> varaibles = new HashMap<>();



  public BpmnModel getBpmnModel() {
    return bpmnModel;
  }

  public void setBpmnModel(BpmnModel bpmnModel) {
    this.bpmnModel = bpmnModel;
  }

  public UserTask getFlowElement() {
    return flowElement;
  }

  public void setFlowElement(UserTask flowElement) {
    this.flowElement = flowElement;
  }

  @Override
  public String getFormKey() {
    // Either getter recomputes both keys whenever its own key is empty. If no entity number can be
    // found, an empty key stays empty and is recomputed on every call.
    if (WfUtils.isEmpty(formKey)) {
      setUpFormKey();
    }
    return formKey;
  }

  @Override
  public String getMobileFormKey() {
      if (WfUtils.isEmpty(mobileFormKey)) {
        setUpFormKey();
      }
      return mobileFormKey;
  }

  private void setUpFormKey() {
    String entityNumber = null;
    // Element bill settings are used only for non-"BillTask" elements. Otherwise, or with no
    // element, the task's keys are used, and both keys are null when there is no task either.
    if (flowElement != null && flowElement.getBillSetting() != null && !"BillTask".equals(flowElement.getType())) {
      entityNumber = flowElement.getEntityNumber();
      this.formKey = flowElement.getBillSetting().getFormKey();
      this.mobileFormKey = flowElement.getBillSetting().getMobilFormKey();
    } else {
      if (task == null) {
        this.formKey = null;
        this.mobileFormKey = null;
      } else {
        entityNumber = task.getEntityNumber();
        this.formKey = task.getFormKey();
        this.mobileFormKey = task.getMobileFormKey();
      }
    }

    //设置审批流配置中心单据表单
    if (WfUtils.isNotEmpty(entityNumber)) {
      // The configured approval form replaces only the PC form key, never the mobile one.
      String confCenterFormKey = WfConfigurationUtil.getApprovalFormKey(entityNumber);
      if (WfUtils.isNotEmpty(confCenterFormKey)) {
      	this.formKey = confCenterFormKey;
      }
    }
      
    // Fallbacks for entity "x" with no keys set: formKey becomes "x" and mobileFormKey becomes
    // "x_mob".
    if(WfUtils.isNotEmpty(entityNumber)){
      //当表单还没设置初始化，则默认为当前单据所使用的标准表单
      if (WfUtils.isEmpty(this.formKey)) {
        this.formKey = entityNumber;
      }
      
      if(WfUtils.isEmpty(this.mobileFormKey)){
    	  this.mobileFormKey = entityNumber + "_mob";
      }
    }
  }
  
  public void setVariables(Map<String, Object> variables) {
    // Stores the caller's map itself, so later changes to it are visible through the getters.
    this.varaibles = variables;
  }
  
  /**
   * 获取任务变量
   */
  public Map<String, Object> getVaraibles(){
	  return this.varaibles;
  }
  /**
   * 获取变量值
   */
  public Object getVaraibleValue(String key) {
    return this.varaibles.get(key);
  }
}
