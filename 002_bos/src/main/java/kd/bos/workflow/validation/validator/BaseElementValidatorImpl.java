/*
 * Base class for validators of single flow elements: subclasses collect referenced data and report
 * errors, while this class supplies two shared steps. buildObjectInfo writes a localized label for
 * the element into the key map, and validateBaseInfo checks the element's connecting flows,
 * turning that map into ValidationError entries through ValidatorUtil. BillTaskValidator runs
 * buildObjectInfo first so its errors carry objName and infoType.
 */
package kd.bos.workflow.validation.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public abstract class BaseElementValidatorImpl
  extends ValidatorImpl
{
  /**
   * Named after the runtime subclass because getClass() is evaluated per instance.
   */
  private final Log logger = LogFactory.getLog(getClass());
  
  /**
   * Subclasses append one ValidationData per reference found in the element, using the map for the
   * source label.
   */
  public abstract void collectValidationDatas(kd.bos.workflow.bpmn.model.Process paramProcess, FlowElement paramFlowElement, List<ValidationData> paramList, Map<String, Object> paramMap);
  
  /**
   * Subclasses append one ValidationError per failed check; the map carries objName and infoType
   * for each error.
   */
  public abstract void validate(FlowElement paramFlowElement, List<ValidationError> paramList, Map<String, Object> paramMap);
  
  /**
   * Picks the label by the element's type string, then appends the name in parentheses, so a
   * UserTask named Approve becomes the user-task label followed by (Approve). Sequence flows use
   * their number instead of a name, and start and end events get the bare label. A type not listed
   * leaves objName as it already was in the map.
   */
  public void buildObjectInfo(FlowElement flowElement, Map<String, Object> keyMap)
  {
    switch (flowElement.getType())
    {
    case "StartSignalEvent": 
      keyMap.put("objName", ResManager.loadKDString("开始节点", "BaseElementValidatorImpl_0", "bos-wf-engine", new Object[0]));
      break;
    case "SequenceFlow": 
      SequenceFlow flow = (SequenceFlow)flowElement;
      keyMap.put("objName", ResManager.loadKDString("线", "BaseElementValidatorImpl_1", "bos-wf-engine", new Object[0]) + "(" + flow.getNumber() + ")");
      break;
    case "UserTask": 
      UserTask userTask = (UserTask)flowElement;
      keyMap.put("objName", ResManager.loadKDString("人工节点", "BaseElementValidatorImpl_2", "bos-wf-engine", new Object[0]) + "(" + userTask.getName() + ")");
      break;
    case "AutoTask": 
      AutoTask autoTask = (AutoTask)flowElement;
      keyMap.put("objName", ResManager.loadKDString("自动节点", "BaseElementValidatorImpl_3", "bos-wf-engine", new Object[0]) + "(" + autoTask.getName() + ")");
      break;
    case "WaitTask": 
      WaitTask waitTask = (WaitTask)flowElement;
      keyMap.put("objName", ResManager.loadKDString("等待节点", "BaseElementValidatorImpl_4", "bos-wf-engine", new Object[0]) + "(" + waitTask.getName() + ")");
      break;
    case "AuditTask": 
      AuditTask auditTask = (AuditTask)flowElement;
      keyMap.put("objName", ResManager.loadKDString("审批节点", "BaseElementValidatorImpl_5", "bos-wf-engine", new Object[0]) + "(" + auditTask.getName() + ")");
      break;
    case "YunzhijiaTask": 
      // YunzhijiaTask and SSCApprove elements are cast to AuditTask and image uploads to UserTask,
      // so an element whose class doesn't match its type string throws ClassCastException.
      AuditTask yunzhijiaTask = (AuditTask)flowElement;
      keyMap.put("objName", ResManager.loadKDString("会审节点", "BaseElementValidatorImpl_6", "bos-wf-engine", new Object[0]) + "(" + yunzhijiaTask.getName() + ")");
      break;
    case "SSCApprove": 
        AuditTask sscApproveTask = (AuditTask)flowElement;
        keyMap.put("objName", ResManager.loadKDString("共享节点", "BaseElementValidatorImpl_7", "bos-wf-engine", new Object[0]) + "(" + sscApproveTask.getName() + ")");
        break;
    case "SSCImageUpload": 
    case "SSCImageUploadNew": 
    	  UserTask uploadTask = (UserTask)flowElement;
          keyMap.put("objName", ResManager.loadKDString("影像节点", "BaseElementValidatorImpl_8", "bos-wf-engine", new Object[0]) + "(" + uploadTask.getName() + ")");
          break;
    case "BoundaryErrorEvent": 
      BoundaryEvent boundary = (BoundaryEvent)flowElement;
      keyMap.put("objName", ResManager.loadKDString("边界节点", "BaseElementValidatorImpl_9", "bos-wf-engine", new Object[0]) + "(" + boundary.getName() + ")");
      break;
    case "EndNoneEvent": 
      keyMap.put("objName", ResManager.loadKDString("结束节点", "BaseElementValidatorImpl_10", "bos-wf-engine", new Object[0]));
      break;
    case "CallActivity": 
    	CallActivity callActivity = (CallActivity)flowElement;
    	 keyMap.put("objName", ResManager.loadKDString("子流程", "BaseElementValidatorImpl_11", "bos-wf-engine", new Object[0])+ "(" + callActivity.getName() + ")");
        break;
    case "BillTask": 
        BillTask billTask = (BillTask)flowElement;
        keyMap.put("objName", ResManager.loadKDString("单据节点", "BaseElementValidatorImpl_15", "bos-wf-engine", new Object[0]) + "(" + billTask.getName() + ")");
        break;
    }
    // Set after the switch for every type, listed or not, so a caller needing another infoType
    // must overwrite it afterwards.
    keyMap.put("infoType", "error");
  }
  
  /**
   * Checks run in priority order and at most one branch reports: missing incoming flows, then
   * missing outgoing flows, then duplicate or illegal outgoing flows. The element is cast to
   * FlowNode, so a non-node element throws ClassCastException.
   */
  public void validateBaseInfo(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMap)
  {
    FlowNode flowNode = (FlowNode)flowElement;
    ValidationError validationError;
    String info;
    List<String> sameSequneceFlows;
    if (flowNode.getIncomingFlows().isEmpty())
    {
      validationError = ValidatorUtil.getValidationError(keyMap);
      info = ResManager.loadKDString("必须有进入的连线", "BaseElementValidatorImpl_12", "bos-wf-engine", new Object[0]);
      validationError.setInfo(info);
      errors.add(validationError);
    }
    else if (flowNode.getOutgoingFlows().isEmpty())
    {
      validationError = ValidatorUtil.getValidationError(keyMap);
      
      // a compensation boundary's target node may end without an outgoing flow
      FlowElement sourceEle = flowNode.getIncomingFlows().get(0).getSourceFlowElement();
      // Only the first incoming flow's source is examined, so a node with several incoming flows
      // is exempt only when that first one comes from a compensation boundary; other boundary
      // kinds still get the error.
      if (!(sourceEle instanceof BoundaryEvent) || !"BoundaryCompensateEvent".equals(((BoundaryEvent)sourceEle).getType()))
      {
        info = ResManager.loadKDString("必须有离开的连线", "BaseElementValidatorImpl_13", "bos-wf-engine", new Object[0]);
        validationError.setInfo(info);
        errors.add(validationError);
      }
    }
    else
    {
      // Each duplicate-flow message becomes its own error, and when any exist the illegal-exit
      // check is skipped.
      sameSequneceFlows = ValidatorUtil.getSameSequneceFlowInfo(flowNode);
      if ((null != sameSequneceFlows) && (!sameSequneceFlows.isEmpty())) {
        for (String s : sameSequneceFlows)
        {
          validationError = ValidatorUtil.getValidationError(keyMap);
          validationError.setInfo(s);
          errors.add(validationError);
        }
      } else if (ValidatorUtil.hasIllegalSequenceFlowOrNot(flowNode.getFork(), flowNode.getOutgoingFlows())) {
        validationError = ValidatorUtil.getValidationError(keyMap);
        info = ResManager.loadKDString("出口线设置有误", "BaseElementValidatorImpl_14", "bos-wf-engine", new Object[0]);
        validationError.setInfo(info);
        errors.add(validationError);
      }
    }
  }
}
