/*
 * Works out the localized subject text of a business document at a workflow node. The public entry
 * first sorts the subject models attached to the node by reject or normal timing, an optional task
 * scene and their conditions, then picks one by a fixed priority. The chosen text is resolved per
 * language from the process instance's multi-language data, with a {{...}} token replaced by the
 * document's general subject. When no model applies, or the result is empty, the subject
 * definition stored for the document type is used instead. The engine configuration supplies the
 * entity managers and the task helper.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class BillSubjectCalculatorImpl implements BillSubjectCalculator{
	
	private Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Source of the bill subject, execution and historic process instance managers and of the task
	 * helper; set once in the constructor.
	 */
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	public BillSubjectCalculatorImpl(ProcessEngineConfigurationImpl processEngineConfiguration){
		this.processEngineConfiguration = processEngineConfiguration;
	}
	
	/**
	 * The model path runs only for a non-empty list, and its result is checked again because it
	 * can still be empty. The model path already falls back internally, so the document type
	 * fallback may run twice when both yield nothing.
	 */
	@Override
	public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels,
			String businessKey, String entityNumber, VariableScope scope) {
		logger.info(String.format("计算单据 %s[%s] 的单据主题", entityNumber, businessKey));
		BillSubjectModelEntityManager dataManager = processEngineConfiguration.getBillSubjectModelEntityManager();
		ILocaleString subject = null;
    	if (billSubjectModels != null && !billSubjectModels.isEmpty()) {
    		logger.info(String.format("BpmnModel模型上单据主题不为空！--%s", businessKey));
    		subject = getSubjectFromBillSubjectModel(billSubjectModels,
    				dataManager, businessKey, entityNumber, scope);	
    	}
        
        if (WfUtils.isEmpty(subject)){
        	logger.info(String.format("BpmnModel模型上单据主题为空，从单据流程属性解析！--%s", businessKey));
        	subject = getSubjectFromBillSubjectEntity(businessKey,entityNumber,dataManager,scope);
        }
		
		return subject;
	}

	/**
	 * Resolves each language entry of the document type's subject definition independently.
	 * Returns null when there is no definition, so callers must handle null as well as empty.
	 */
	private ILocaleString getSubjectFromBillSubjectEntity(String businessKey,String entityNumber,
			 BillSubjectModelEntityManager dataManager,VariableScope scope) {
		ILocaleString subjectDef = BillSubjectCalculatorUtil.getSubjectDef(dataManager, entityNumber, scope, Boolean.TRUE,Boolean.FALSE);
		if(subjectDef != null){
			ILocaleString subject = new LocaleString();
			for(Map.Entry<String,String> entry : subjectDef.entrySet()){
				String key = entry.getKey();
				String value = entry.getValue();
				String subjectValue = BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, value, scope,key);
				subject.put(key, subjectValue);
			}
			return subject;
		}
		return null;
	}

	/**
	 * Sorts the models into four candidate slots in one pass. selectSubjectRule then picks one of
	 * them by priority, and getSubject resolves the pick.
	 */
	private ILocaleString getSubjectFromBillSubjectModel(List<BillSubjectModel> billSubjectModels,
			BillSubjectModelEntityManager dataManager, String businessKey,
			String entityNumber, VariableScope scope) {
		
		boolean isRejectTask = isRejectTask(scope);
		String nodeNumber = getNodeNumber(scope);
		
    	String key = ConditionUtil.getConInstKey(nodeNumber, "billSubject");
    	String timing = isRejectTask?"reject":"normal";
    	// A blank or absent taskscene transient variable becomes null, which disables both scene
    	// slots below because equals(null) is false.
    	String taskScene=(StringUtils.isNotBlank(scope.getTransientVariable("taskscene")))?(String) scope.getTransientVariable("taskscene"):null;
    	
    	BillSubjectModel subjectWithMatchRule = null;
		BillSubjectModel subjectWithOutRule = null;
		BillSubjectModel subjectWithMatchRuleAndScene = null;
		BillSubjectModel subjectWithOutRuleButScene = null;
		logger.info(String.format("从模型上解析单据主题：isReject: %s，timing: %s",isRejectTask, timing));
    	for (BillSubjectModel billSubjectModel : billSubjectModels) {
    		logger.info(String.format("BillSubjectModel: %s %s",billSubjectModel.getCustomSubject(), billSubjectModel.getTiming()));
    		// Models without custom subject text can never be chosen.
    		if(WfUtils.isEmpty(billSubjectModel.getCustomSubject()))
    			continue;
    		
    		// Without a scene, only models whose timing equals the current reject or normal timing
    		// are kept. With a scene this filter is skipped, so models of any timing reach the
    		// rule checks.
    		if(taskScene==null &&!timing.equals(billSubjectModel.getTiming())){
    			continue;
    		}
    			
    		// Among rule-less models, the first one whose timing equals the scene fills the scene
    		// slot. Any other, including a second scene match, can only fill the plain slot, which
    		// keeps the first one seen.
    		if(billSubjectModel.getRule() == null){
    			 if(billSubjectModel.getTiming().equals(taskScene)){
    				if(subjectWithOutRuleButScene == null){
    					subjectWithOutRuleButScene =  billSubjectModel;
    					continue;
    				}
    					
    			}
    			if(subjectWithOutRule == null)
    				subjectWithOutRule = billSubjectModel;
    		} else {
    			// A true rule whose timing equals the scene wins outright and ends the loop; for
    			// other true rules only the first is kept. Example without a scene: A (normal,
    			// rule false), B (normal, no rule) and C (normal, rule true) leave B in the plain
    			// slot and C in the match slot, and C is picked because matched rules rank above
    			// rule-less ones.
    			if(ConditionUtil.hasTrueCondition(billSubjectModel.getRule(),scope,key)){
    				if(billSubjectModel.getTiming().equals(taskScene)){
    					subjectWithMatchRuleAndScene = billSubjectModel;
    					break;
    				}
    				
    				if(subjectWithMatchRule == null)
    					subjectWithMatchRule = billSubjectModel;
    			} else {
    				logger.info("没有找到有条件并且条件为真的任务主题内容！");
    			}
    				
    		}
    	}
    	
    	BillSubjectModel subjectRule = selectSubjectRule(dataManager, entityNumber, scope, 
    			subjectWithMatchRule, subjectWithOutRule, 
    			 subjectWithMatchRuleAndScene,subjectWithOutRuleButScene ,(taskScene!=null));
    	return getSubject(dataManager,subjectRule, businessKey, entityNumber, scope);
	}

	private BillSubjectModel selectSubjectRule(BillSubjectModelEntityManager dataManager, String entityNumber, VariableScope scope,
			BillSubjectModel subjectWithMatchRule, BillSubjectModel subjectWithOutRule, 
			BillSubjectModel subjectWithMatchRuleAndScene, BillSubjectModel subjectWithOutRuleButScene,boolean hasScene) {


		// Priority order: scene with a true rule, scene without a rule, plain true rule, plain
		// rule-less.
		if(subjectWithMatchRuleAndScene!=null){
			return subjectWithMatchRuleAndScene;
		}

		if(subjectWithOutRuleButScene!=null){
			return subjectWithOutRuleButScene;
		}
		

		// When a scene is set but no scene model matched, a non-empty default task subject makes
		// this return null. getSubject then takes the document type fallback instead of a plain
		// model.
		if(hasScene){
			ILocaleString defautTaskSubject =  BillSubjectCalculatorUtil.getSubjectDef(dataManager, entityNumber, scope, Boolean.TRUE,Boolean.TRUE);
			if(!WfUtils.isEmpty(defautTaskSubject)){
				return null;
			}
		}
		
		if(subjectWithMatchRule!=null){
			return subjectWithMatchRule;
		}
		
		if(subjectWithOutRule!=null){
			return subjectWithOutRule;
		}
		
		return null;
	}

	private boolean isRejectTask(VariableScope scope) {
		TaskHelper taskHelper=processEngineConfiguration.getTaskHelper();
		boolean isRejectTask = false;
		// Only execution and task scopes are checked; any other scope counts as not rejected,
		// which means normal timing. The activity argument differs between the two: current
		// activity id versus task definition key.
		if(scope instanceof ExecutionEntity){
			ExecutionEntity execution = ((ExecutionEntity) scope);
			isRejectTask = taskHelper.isRejectTask(execution.getProcessInstanceId(), execution.getCurrentActInstId(), execution.getCurrentActivityId());
		} else if (scope instanceof TaskEntity) {
			TaskEntity taskEntity = (TaskEntity) scope;
			isRejectTask = taskHelper.isRejectTask(taskEntity.getProcessInstanceId(), taskEntity.getExecution().getCurrentActInstId(), taskEntity.getTaskDefinitionKey());
		}
		return isRejectTask;
	}

	private String getNodeNumber(VariableScope scope) {
		String activityId = null;
		// Returns null for other scope types, which getMultiLangSubject treats as a missing
		// activity id.
		if(scope instanceof ExecutionEntity){
			activityId = ((ExecutionEntity) scope).getActivityId();
		} else if (scope instanceof TaskEntity) {
			activityId = ((TaskEntity) scope).getTaskDefinitionKey();
		}
		return activityId;
	}

	private ILocaleString getSubject(
			BillSubjectModelEntityManager dataManager,BillSubjectModel model, String businessKey,
			String entityNumber, VariableScope scope) {
		// Null from selectSubjectRule, or a model without text, ends in the document type
		// fallback.
		if(model != null && !WfUtils.isEmpty(model.getCustomSubject())){
			logger.info(String.format("已找到满足条件的单据主题，开始解析！--%s %s", businessKey, model.getCustomSubject()));
			return getMultiLangSubject(dataManager, model, businessKey, 
					entityNumber, scope, model.getCustomSubject());
		}
		// 模型中无单据主题，从单据流程属性中解析
		logger.info(String.format("模型中未找到满足条件的单据主题，从单据流程属性中解析！--%s", businessKey));
		return getSubjectFromBillSubjectEntity(businessKey, entityNumber, dataManager, scope);
	}

	private ILocaleString getMultiLangSubject(BillSubjectModelEntityManager dataManager, BillSubjectModel model, String businessKey,
			String entityNumber, VariableScope scope,String customSubject) {
		String activityId = getNodeNumber(scope);
		logger.info(String.format("解析单据主题，ActivityId: %s", activityId));
		// Without an activity id the multi-language keys cannot be built, so the raw text is
		// resolved through getSubjectResult instead.
		if(WfUtils.isEmpty(activityId)){
			logger.info("解析单据主题，ActivityId为空！");
			return getSubjectResult(customSubject, businessKey, entityNumber, dataManager, scope);
		}
		ILocaleString subject = new LocaleString();
		String multiKey = "";
		if(model != null){
			// Every language starts with the model's raw text, so languages absent from the
			// multi-language data keep that unresolved text. The model-specific key includes the
			// model id: activity audit1 and model 5 give audit1.subject.[5].customSubject.
			subject = new LocaleString(model.getCustomSubject());
			multiKey = String.format("%s.subject.[%s].customSubject" , activityId ,model.getId());
		}
		// Key without a model id; it is read only when the model-specific key holds nothing.
		String oldMultiKey = String.format("%s.subject.customSubject" , activityId);
		Long procInstanceId = null;
		// An active execution at this node is preferred, otherwise the latest historic instance
		// for the business key. With neither, the raw text is resolved as in the missing activity
		// id case.
		ExecutionEntity e = processEngineConfiguration.getExecutionEntityManager().findActiveExecutionByBusinessKeyAndActivityId(businessKey, activityId);
		if(e != null){
			procInstanceId = e.getProcessInstanceId();
		} else {
			// 找不到活动的执行，从历史流程实例中查找
			HistoricProcessInstance entity = processEngineConfiguration.getHistoricProcessInstanceEntityManager()
					.findLatestHistoricProcessInstanceByBusinessKey(businessKey);
			if(entity == null){
				return getSubjectResult(customSubject, businessKey, entityNumber, dataManager, scope);
			}
			procInstanceId = entity.getId();
		}
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(procInstanceId);
		logger.info(String.format("BusinessKey: %s MultiLangDatas: %s", businessKey, multiLangDatas));
		// Each top-level key is also passed as the language to getCustomSubject and to the value
		// calculation, so each language is resolved on its own.
		for(String key : multiLangDatas.keySet()){
			JSONObject datas = multiLangDatas.getJSONObject(key);
			//获取顺序：activityId.subject.[modelId].customSubject 优先
			String subjectDef = (String) datas.get(multiKey);
			if(WfUtils.isEmpty(subjectDef)){
				subjectDef = (String) datas.get(oldMultiKey);
			}
			if(WfUtils.isEmpty(subjectDef) && model != null){
				subjectDef = model.getCustomSubject();
			}
			// A language with no text under either key and no model text is skipped and keeps its
			// initial value.
			if (WfUtils.isEmpty(subjectDef)) {
				continue;
			}
			subjectDef = getCustomSubject(dataManager, subjectDef, entityNumber, key);
			subject.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, subjectDef, scope,key));
			logger.info(String.format("解析后的单据主题: %s -- %s", key, subject));
		}
		
		return subject;
	}

	private String getCustomSubject(BillSubjectModelEntityManager dataManager,
			String subjectDef, String entityNumber, String lang) {
		// Only the first {{...}} token is looked up, and the non-greedy group stops at the first
		// closing braces. In "{{a}} x {{b}}" only {{a}} is replaced, though every occurrence of it
		// is. If the general subject is missing or empty for the language, the token stays in the
		// text.
		Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
		Matcher matcher = pattern.matcher(subjectDef);
		if(matcher.find()){
			String subjectId =  matcher.group(1);
			BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
			if(subjectModel != null){
				ILocaleString generalSub = subjectModel.getBillSubject();
				if(generalSub!=null){	
					String value = generalSub.get(lang);
					if(WfUtils.isNotEmpty(value)){
						subjectDef = subjectDef.replace("{{" + subjectId + "}}", value);
					} 
				}
			} else {
				logger.info(String.format("%s 的单据主题为空！", entityNumber));
			}
		}
		return subjectDef;
	}

	private ILocaleString getSubjectResult(String subjectDef, String businessKey,
			String entityNumber, BillSubjectModelEntityManager dataManager,
			VariableScope scope){
		// The result starts as the raw text. Languages are filled only when the text holds a
		// {{...}} token and the general subject has a non-empty value for them, so text without a
		// token is returned without calculating any value.
		ILocaleString ret = new LocaleString(subjectDef);
		if (WfUtils.isNotEmpty(subjectDef)) {
			Pattern pattern = Pattern.compile("\\{\\{(.+?)\\}\\}");
	    	Matcher matcher = pattern.matcher(subjectDef);
	    	if(matcher.find()){
	    		String subjectId =  matcher.group(1);
	    		BillSubjectModelEntity subjectModel = dataManager.findBillSubjectByEntityNumber(entityNumber);
	    		if(subjectModel != null){
	    			ILocaleString generalSub = subjectModel.getBillSubject();
	    			if(generalSub!=null){
	    				for(Map.Entry<String, String> entry : generalSub.entrySet()){
	    					String key = entry.getKey();
	    					String value = entry.getValue();
	    					if(WfUtils.isNotEmpty(value)){
        						// Each language gets its own substitution of the same token before
        						// calculation, as in getCustomSubject, but for every language of
        						// the general subject at once.
        						ret.put(key, BillSubjectCalculatorUtil.getSubjectValue(businessKey, entityNumber, subjectDef.replace("{{" + subjectId + "}}", value), scope,key));
						    } 
	    				}
	    			}
	    		} else {
	    			logger.info(String.format("%s 的单据主题为空！", entityNumber));
	    		}
	    	}
        }
		return ret;
	}

}
