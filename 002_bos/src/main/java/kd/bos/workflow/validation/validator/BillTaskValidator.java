/*
 * Validates BillTask nodes and collects the references they hold, extending the user task
 * validator. validate labels the element, runs the inherited participant and connectivity checks
 * under infoType systemError, then reports an error for each empty target bill, source bill or PC
 * processing page and checks an enabled embedded call activity. collectValidationDatas records
 * each non-empty one of those three values as a BILL entry, then gathers message, plugin,
 * skip-rule and circulation references through inherited helpers.
 */
package kd.bos.workflow.validation.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataTypeConstant;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * BillTask 验证器
 */
public class BillTaskValidator extends UserTaskValidator 
{
	@Override
	public void validate(FlowElement flowElement, List<ValidationError> errors, Map<String, Object> keyMapIn) 
	{
		// Writes objName and infoType error into the caller's map itself, so keyMapIn is changed
		// for the caller too.
		super.buildObjectInfo(flowElement, keyMapIn);
		
		// Copied so the systemError override below stays local and the caller's map keeps infoType
		// error.
		Map<String, Object> keyMap = new HashMap<String, Object>();
		keyMap.putAll(keyMapIn);
		keyMap.put("infoType", "systemError");
		
		// 验证审批人
		super.validateCalculateParticipant(flowElement, errors, keyMap);
		
		// 基本要件验证
		super.validateBaseInfo(flowElement, errors, keyMap);

		// The three checks below are independent, so an element missing all three values gets
		// three errors, each with objType basic info and infoType reset to error.
		BillTask billTask = (BillTask)flowElement;
		String objType = WFMultiLangConstants.getBasicInfo();
		
		// 目标单据不能为空
		if( WfUtils.isEmpty(billTask.getEntityNumber()))
		{
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("目标单据不能为空", "BillTaskValidator_1",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("error");
			errors.add(validationError);
		}
		
		// 来源单据不能为空
		if( WfUtils.isEmpty(billTask.getSourceEntityNumber()))
		{
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("来源单据不能为空", "BillTaskValidator_2",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("error");
			errors.add(validationError);
		}
		// PC端审批处理页面不能为空
		if( WfUtils.isEmpty(billTask.getProcessingPage()) )
		{
			ValidationError validationError = ValidatorUtil.getValidationError(keyMap);
			String info = ResManager.loadKDString("PC端审批处理页面不能为空", "BillTaskValidator_5",
					"bos-wf-engine", new Object[0]);
			validationError.setInfo(info);
			validationError.setObjType(objType);
			validationError.setInfoType("error");
			errors.add(validationError);
		}

		// 子流程验证
		BillTaskCallActivity billTaskCallActivity = billTask.getBillTaskCallActivity();
		// Skipped when no call activity is attached or it is disabled; otherwise it is validated
		// with the systemError key map.
		if(billTaskCallActivity != null && billTaskCallActivity.isEnableCallActivity()) {
			CallActivityValidator callActivityValidator = new CallActivityValidator();
			callActivityValidator.validateCallActivity(errors, keyMap, billTaskCallActivity);
		}
	}

	/**
	 * 收集验证数据
	 * @param process
	 * @param flowElement
	 * @param validationDatas
	 * @param keyMap
	 */
	@Override
	public void collectValidationDatas(kd.bos.workflow.bpmn.model.Process process, FlowElement flowElement, List<ValidationData> validationDatas, Map<String, Object> keyMap) 
	{
		// Entries are added in a fixed order: target bill, source bill, processing page, then the
		// inherited message, plugin, skip-rule and circulation entries.
		BillTask billTask = (BillTask)flowElement;
		String objType = WFMultiLangConstants.getBasicInfo();
		
		// 目标单据
		String entityNumber = billTask.getEntityNumber();
		if( WfUtils.isNotEmpty(entityNumber))
		{
			String info = ResManager.loadKDString("目标单据 ", "BillTaskValidator_6",
					"bos-wf-engine", new Object[0]);
			collectBillData(validationDatas, keyMap, objType, entityNumber, info);
		}
		
		// 来源单据
		String sourceEntityNumber = billTask.getSourceEntityNumber();
		if( WfUtils.isNotEmpty(sourceEntityNumber))
		{
			String info = ResManager.loadKDString("来源单据 ", "BillTaskValidator_7",
					"bos-wf-engine", new Object[0]);
			collectBillData(validationDatas, keyMap, objType, sourceEntityNumber, info);
		}
		
		// PC端审批处理页面
		String processingPage = billTask.getProcessingPage();
		// The processing page is tagged BILL just like the two bill numbers.
		if( WfUtils.isNotEmpty(processingPage))
		{
			String info = ResManager.loadKDString("PC端审批处理页面 ", "BillTaskValidator_8",
					"bos-wf-engine", new Object[0]);
			collectBillData(validationDatas, keyMap, objType, processingPage, info);
		}

		// 消息配置
		collectMsgInfo(process, validationDatas, keyMap, billTask);
		
		// 扩展插件
		collectPluginInfo(validationDatas, keyMap, billTask);
		
		// 跳过规则
		collectSkipRuleInfo(process, validationDatas, keyMap, billTask);
		
		// 流转规则
		collectCirculateInfo(process, validationDatas, keyMap, billTask);
	}
	
	/**
	 * Appends a dollar sign to the summary before storing it, so a summary abc is stored as abc$,
	 * and tags the entry BIllSUMMARY.
	 */
	private void collectBillSummaryData(List<ValidationData> validationDatas, Map<String, Object> keyMap, String objType1,
			String billSummary, String info) 
	{
		ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
		validationInfo.setInfo(info);
		validationInfo.setObjType(objType1);
		String formatBillSummary = String.format("%s%s", billSummary, "$");
		validationDatas.add(ValidatorUtil.getValidationDataByBillSummary(ValidationDataTypeConstant.BIllSUMMARY,formatBillSummary,validationInfo));
	}

	/**
	 * Builds one ValidationInfo from the key map per entry, sets its message and object type, and
	 * tags the entry BILL with the given number.
	 */
	private void collectBillData(List<ValidationData> validationDatas, Map<String, Object> keyMap, String objType1, String billNumber,String info) {
		ValidationInfo validationInfo = ValidatorUtil.buildValidationInfo(keyMap);
		validationInfo.setInfo(info);
		validationInfo.setObjType(objType1);
		validationDatas.add(ValidatorUtil.getValidationDataByBill(ValidationDataTypeConstant.BILL,billNumber,validationInfo));
	}
}
