/*
 * Returns the page attribute configurations for one process node and page. Without a businessKey
 * it queries the stored configuration table by definition id, node id and page number. With a
 * businessKey it reads the node's BillSetting from the BpmnModel in memory and returns either its
 * PC or its mobile configuration list, chosen by pcShow.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 根据页面编码和流程定义ID，获取页面配置
 */
public class GetPageAttrCfgCmd implements Command<List<BillPageAttributeConfigEntity>> {

    private Long procdefId;

    private String actId;

    private String pageNumber;
    
    private String businessKey;
    
    /**
     * Set only by the six-argument constructor; the in-memory path reads it as a boolean to choose
     * PC or mobile configurations.
     */
    private Boolean pcShow;

    /**
     * Set only by the six-argument constructor and used with procdefId to locate the BpmnModel.
     */
    private Long procInstanceId;
    
    public GetPageAttrCfgCmd(Long procdefId, String actId, String pageNumber) {
        this.procdefId = procdefId;
        this.actId = actId;
        this.pageNumber = pageNumber;
    }
    
    /**
     * 有businessKey时从流程模型中读取配置
     * @param businessKey
     * @param procdefId
     * @param procInstanceId
     * @param actId
     * @param pageNumber
     * @param pcShow
     */
    public GetPageAttrCfgCmd(String businessKey, Long procdefId, Long procInstanceId, String actId, String pageNumber, Boolean pcShow) {
        this(procdefId, actId, pageNumber);
        this.businessKey = businessKey;
        this.pcShow = pcShow;
        this.procInstanceId = procInstanceId;
    }

    @Override
    public List<BillPageAttributeConfigEntity> execute(CommandContext commandContext) {
    	// The presence of a businessKey alone decides the source; the three-argument constructor
    	// never sets it, so that form always reads from the database.
    	if(WfUtils.isEmpty(businessKey))
    		return this.getPageAttrConfigFromDB(commandContext);
    	else
    		return this.getPageAttrConfigFromBpmnModel(commandContext);
    }
    
    @Deprecated
    private List<BillPageAttributeConfigEntity> compatable(CommandContext commandContext){
    	return null;
    }
    
    /**
     * 从数据库读取页面属性配置
     * @param commandContext
     * @return
     */
    private List<BillPageAttributeConfigEntity> getPageAttrConfigFromDB(CommandContext commandContext){
    	// Passes the definition id, node id and page number to the manager, with a fixed true
    	// flag.
    	return commandContext.getBillPageAttributeConfigEntityManager().findEntitysByProcdefidAndTaskdefid(procdefId, actId, pageNumber, true);
    }
    
    /**
     * 直接在内存中的流程模型里获取当前节点的页面属性配置
     * @param commandContext
     * @return
     */
    private List<BillPageAttributeConfigEntity> getPageAttrConfigFromBpmnModel(CommandContext commandContext){
    	
    	// A fresh list is always returned, empty instead of null when there is nothing to show.
    	List<BillPageAttributeConfigEntity> attrConfigs = new ArrayList<>();
    	// Either id is enough to look up the model, so the method stops early only when both are
    	// null.
    	if(procdefId == null && procInstanceId == null){
        	return attrConfigs;
        }
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procdefId, procInstanceId);
        // actId must name a UserTask or absent; any other element type fails the cast with
        // ClassCastException.
        UserTask currentNode = (UserTask)bpmnModel.getFlowElement(actId); 
        if(null == currentNode){
        	return attrConfigs;
        }
        BillSetting billSetting = currentNode.getBillSetting();
        
        if(billSetting == null){//当前节点表单配置为null
        	return attrConfigs;
        }
        
        // true selects the PC list and false the mobile list; only one of the two is ever copied
        // into the result.
        if(pcShow){
			List<BillPageAttributeConfigEntity> pcConfigs = billSetting.getPageAttrConfig();
			if (pcConfigs != null && !pcConfigs.isEmpty()) {
				attrConfigs.addAll(pcConfigs);
			}
        }else{
        	List<BillPageAttributeConfigEntity> mobileConfigs = billSetting.getMobilePageAttrConfig();
            if (mobileConfigs != null && !mobileConfigs.isEmpty()) {
            	attrConfigs.addAll(mobileConfigs);
            }
        }
        
        return attrConfigs;
    }
}
