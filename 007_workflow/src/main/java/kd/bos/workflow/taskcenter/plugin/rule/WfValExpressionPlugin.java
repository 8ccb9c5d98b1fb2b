/*
 * Drives a dialog where the user builds a property expression by picking values in up to eight
 * cascading combos, combofield0 to combofield7. Each level's candidate properties are kept as JSON
 * in the page cache under that combo's key, and the last picked property is cached under
 * CURRENTPROP. afterCreateNewData seeds level 0 and either rebuilds the chain from an incoming
 * expression or preselects the first entries. propertyChanged then follows each pick, clearing
 * deeper levels and showing the next one. Function buttons wrap the displayed expression as
 * name(...) and track applied function numbers as a cached stack; confirm validates the selection
 * and returns it to the parent view.
 */
package kd.bos.workflow.taskcenter.plugin.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.IExpressionProperty;
import kd.bos.workflow.engine.rule.expression.property.ProcessMarcoExpressionProp;
import kd.bos.workflow.engine.rule.util.ExpressionPropUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Form plugin for the expression-picking dialog; all state between events lives in the page cache
 * and the model, not in instance fields.
 */
public class WfValExpressionPlugin extends AbstractWorkflowPlugin {

	/**
	 * Resource key for the "level" prefix shared by the three parse-error messages in
	 * recoverPropertys.
	 */
	private static final String WF_VAL_EXPRESSION_PLUGIN_4 = "WfValExpressionPlugin_4";

	////// 表达式props
    public static final String CURRENTPROPLIST = "currentPropList";
    /**
     * Page-cache key for the JSON of the most recently selected property; confirm falls back to it
     * when no function is applied.
     */
    public static final String CURRENTPROP = "currentProp";

    /**
     * Model field showing the selected property's full name, or its name when the full name is
     * empty.
     */
    public static final String SUBJECT = "subject";
    
    /**
     * Used as the model field, the custom-param key for an incoming expression, and the key in the
     * map returned to the parent.
     */
    public static final String SHOW_EXPRESSION = "expression";
    /**
     * Prefix plus a level index from 0 to 7 names both a combo control and the page-cache entry
     * holding that level's property list.
     */
    public static final String COMBOFIELD = "combofield";
    public static final String COMBOFIELD_0 = "combofield0";
    /**
     * ICONAP plus a level index names the icon shown after that level when a deeper level exists.
     */
    public static final String ICONAP = "iconap";

    public static final String CONFIRM = "confirm";
    public static final String CANCEL = "cancel";

    public static final String TIP = "tip";
    /**
     * Custom param that, when set, limits confirm to properties whose entity number equals it;
     * CONFIRMTYPE_TIPS carries the type text for the message.
     */
    public static final String CONFIRMTYPE = "confirmType";
    public static final String CONFIRMTYPE_TIPS = "confirmType_tips";
    public static final String CONFIRMTYPE_ORG = "bos_org";
    /**
     * 表达式套函数
     */
    public static final String FUNCTION_BTN_ABSENUM="absenum"+"_function";
    public static final String FUNCTION_MATCH="_function";
    /**
     * Page-cache key for a Stack of applied function numbers; the top is the last one pushed.
     */
    public static final String CACHE_FUNCTIONNUMS = "cacheFunctionNums";
    /**
     * Page-cache key for the list of all function properties loaded by initFunctionProps.
     */
    public static final String CACHE_ALL_FUNCTIONPROPS = "allFunctions";
	/**
	 * Display names of functions, keyed by button key, used in the tip when a wrapped function
	 * cannot be removed.
	 */
	protected static final Map<String, String> functionsName=new HashMap<>();
    static {
    	functionsName.put(FUNCTION_BTN_ABSENUM, ResManager.loadKDString("枚举显示值", "WfValExpressionPlugin_11", "bos-wf-formplugin", new Object[0]));
    }

    private Log log= LogFactory.getLog(this.getClass());
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{CONFIRM});
        this.addClickListeners(new String[]{CANCEL});
        this.addClickListeners(new String[]{FUNCTION_BTN_ABSENUM});
    }

    @Override
    public void click(EventObject evt) {
        // Lowercasing lets the key match the lowercase constants and the "_function" suffix test.
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        String  propStr= "";
        if (CONFIRM.equals(key)) {
            String cacheFunction = getPageCache().get(CACHE_FUNCTIONNUMS);
            // An empty or missing cache entry yields an empty stack, meaning no function is
            // applied.
            Stack<String> functions = WfUtils.isNotEmpty(cacheFunction) ? (Stack<String>) SerializationUtils.fromJsonString(cacheFunction, Stack.class) : new Stack<>();
            
            if(!functions.isEmpty()){
            	// With a function applied, the returned property is the function's own property
            	// matching the stack top, not the selected field.
            	String endFunction = functions.peek();
            	List<ExpressionProperty> allfuncProps = initFunctionProps();
            	for (ExpressionProperty expressionProperty : allfuncProps) {
            		if(endFunction.equalsIgnoreCase(expressionProperty.getNumber())){
            			propStr = SerializationUtils.toJsonString(expressionProperty);
            			break;
            		}
            	}
            }else{
            	// No function applied: return the last selected property.
            	propStr = this.getPageCache().get(CURRENTPROP);
            }
         
            if (WfUtils.isNotEmpty(propStr)) {
            	ExpressionProperty prop = SerializationUtils.fromJsonString(propStr, ExpressionProperty.class);
            	
            	
                String expression = (String)this.getModel().getValue(SHOW_EXPRESSION);
                // An empty expression or a bare root word means the user stopped at the top level.
                // The tip depends on whether that property still has children ("select deeper") or
                // has none ("no data"); either way the dialog stays open.
                if(WfUtils.isEmpty(expression) || "model".equals(expression) || "proc".equals(expression) || "event".equals(expression)){
                	List<ExpressionProperty> props = ExpressionPropUtils.getNextProps(prop, this, null);
                	if(props != null && props.size()>0){
                		 this.getView().showTipNotification(ResManager.loadKDString("属性表达式需要选到叶子节点，请往下选择。", "WfValExpressionPlugin_1", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                	}else{
                		this.getView().showTipNotification(ResManager.loadKDString("当前表达式没有数据，请选择其他表达式。", "WfValExpressionPlugin_2", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
                	}
                	return;
                }
                
                
                //根据属性过滤实体
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // Missing custom params become "" so the following equality checks never see null.
                String filterType = parameter.getCustomParam("filter") == null ? "" : parameter.getCustomParam("filter").toString();
                String filterEntity = parameter.getCustomParam("F7number") == null ? "" : parameter.getCustomParam("F7number").toString();
                Object confirmType=  parameter.getCustomParam("confirmType");
                // When a confirm type is given, the chosen property's entity number must equal it;
                // otherwise a tip built from confirmType_tips is shown and nothing is returned.
                if (WfUtils.isNotEmptyString(confirmType) && null!= prop && !confirmType.equals(prop.getEntityNumber()) ) {
                	this.getView().showTipNotification(ResManager.loadKDString("只能选择类型是", "WfValExpressionPlugin_9", "bos-wf-formplugin", new Object[0]) + parameter.getCustomParam("confirmType_tips") + ResManager.loadKDString("的字段信息。", "WfValExpressionPlugin_10", "bos-wf-formplugin", new Object[0]));
                    return;
				}
                
                // The F7 restriction applies only when filter is "F7". The message shows the form
                // name read from bos_formmeta by number, or the raw number if no row is found.
                if (WfUtils.isNotEmpty(filterEntity) && null!= prop && "F7".equals(filterType) && !filterEntity.equals(prop.getEntityNumber())) {
                	DynamicObject dym = BusinessDataServiceHelper.loadSingle("bos_formmeta", "name",  new QFilter[]{new QFilter("number", "=", filterEntity)});
                	String tipMsg = filterEntity;
                	if(dym !=null){
                		tipMsg = dym.getString("name");
                	}
                	this.getView().showTipNotification(ResManager.loadKDString("只能选择类型是", "WfValExpressionPlugin_9", "bos-wf-formplugin", new Object[0]) + tipMsg + ResManager.loadKDString("的字段信息。", "WfValExpressionPlugin_10", "bos-wf-formplugin", new Object[0]));
                    return;
                }
                
                // Entity-typed properties outside the proc prefix, whose path does not start with
                // "mc_", are returned with ".id" appended. For example, "model.creator" becomes
                // "model.creator.id"; afterCreateNewData strips it again when the dialog is
                // reopened.
                if(prop !=null && prop.getPrefix() !=null 
                		&& !prop.getPrefix().equalsIgnoreCase("proc")
                		&& WfUtils.isNotEmpty(prop.getEntityNumber()) 
                		&& !prop.getPath().startsWith("mc_")){//缺少过程模板表达式不支持.id
                	expression += ".id";
                	
                }
                
                // Properties without their own expression, such as function properties, take the
                // shown expression and subject. propStr is then re-serialized so the parent
                // receives the filled-in copy.
                if(prop != null && WfUtils.isEmpty(prop.getExpression())){
                	prop.setExpression(expression);
                    prop.setName((String)this.getModel().getValue(SUBJECT));
                    prop.setFullName((String)this.getModel().getValue(SUBJECT));
                    propStr = SerializationUtils.toJsonString(prop);
                }
                
                Map<String, String> data = new HashMap<>();
                data.put(SHOW_EXPRESSION, expression);
                data.put("prop", propStr);
                this.getView().returnDataToParent(data);
                this.getView().close();
            } else {
                // Reached when neither a matching function property nor a cached current property
                // exists.
                this.getView().showTipNotification(ResManager.loadKDString("表达式没有数据哦！请选择数据.", "WfValExpressionPlugin_3", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
            }
        } else if (CANCEL.equals(key)) {
            this.getView().close();
        } else if(key.endsWith(FUNCTION_MATCH)){
        	// Text before the last "_function" is the function number; for example,
        	// "absenum_function" gives "absenum".
        	String functionNum = key.substring(0, key.lastIndexOf(FUNCTION_MATCH));
        	addOrRemovefunctionProp(functionNum);
        }
    }
    
    /**
     * Toggles a function as a stack. Empty stack: push and wrap. Same as top: pop and unwrap.
     * Deeper in the stack: refuse with a tip, since only the outermost wrapper can be removed.
     * Absent: push and wrap around the current text. The stack is written back to the cache in
     * every branch, including the refusal.
     */
    public void addOrRemovefunctionProp(String functionNum){
    	
        String cacheFunctionStack = getPageCache().get(CACHE_FUNCTIONNUMS);
        Stack<String> functionStack=new Stack<String>();
		if(WfUtils.isNotEmpty(cacheFunctionStack)){
			 functionStack = (Stack<String>)SerializationUtils.fromJsonString(cacheFunctionStack, Stack.class);
		}

    	if(functionStack.isEmpty()){
    		functionStack.push(functionNum);
    		functionUpdateViewWin(functionNum,1);
    	}else{
    		String currFunction = functionStack.peek();
    		if(functionNum.equals(currFunction)){
    			functionStack.pop();
    			functionUpdateViewWin(functionNum,-1);
    		}else{
    			if(functionStack.contains(functionNum)){
    				this.getView().showTipNotification(ResManager.loadKDString("外层函数为【", "WfValExpressionPlugin_12", "bos-wf-formplugin", new Object[0])
    				+functionsName.get(functionNum)
    				+ResManager.loadKDString("】，当前函数不能取消!", "WfValExpressionPlugin_13", "bos-wf-formplugin", new Object[0])
    				, Integer.valueOf(3000));
    			}else{
    				functionStack.push(functionNum);
    				functionUpdateViewWin(functionNum,1);
    			}
    		}
    	}
    	getPageCache().put(CACHE_FUNCTIONNUMS, SerializationUtils.toJsonString(functionStack));
    }
    
    /**
     * Edits the shown expression as text. With direction 1, "model.billno" and "absenum" give
     * "absenum(model.billno)". Any other direction removes prefix.length() leading characters and
     * the last character. This relies on the caller unwrapping only the function on top of the
     * stack.
     */
    private void functionUpdateViewWin(String functionNum,int direction) {
//    	FIELDS(Evt.ID)  例如包含：枚举显示值取值
    	String showExpression =(String)this.getModel().getValue(SHOW_EXPRESSION);
    	String prefix = functionNum + "(" ;
    	if(direction > 0){
    		showExpression=prefix+showExpression+")";
    	}else{
    		showExpression = showExpression.substring(prefix.length(), showExpression.length()-1);
    	}
		this.getModel().setValue(SHOW_EXPRESSION, showExpression);
    	
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    	// Any failure during set-up is caught below, shown with its stack trace, and logged,
    	// leaving the dialog open.
    	try {
    		// Level at which model and event expressions start matching; structure expressions
    		// start at the level recoverExpression returns.
    		int startLevel = 0;//开始级别
    		FormShowParameter parameter = this.getView().getFormShowParameter();
    		// Filter params are copied into the page cache for later requests.
    		getPageCache().put("filter", (String)parameter.getCustomParam("filter"));
    		getPageCache().put("F7number", (String)parameter.getCustomParam("F7number"));
    		//传递实体编码、流程模型等参数用来加载默认表达式属性
    		Map<String, Object> params = new HashMap<>();
    		Object entityNumber = parameter.getCustomParam("entityNumber");
    		params.put("entityNumber", entityNumber);
    		Object bpmnModel = parameter.getCustomParam("bpmnModel");
    		params.put("bpmnModel", bpmnModel);
    		params.put("ruleType", parameter.getCustomParam("ruleType"));
    		params.put("eventnumber", parameter.getCustomParam("eventnumber"));

    		getPageCache().put("fromSubjectModelAndApp", (String)parameter.getCustomParam("fromSubjectModelAndApp"));

    		if(WfUtils.isNotEmptyString(parameter.getCustomParam("leftEntryPath"))){
    			getPageCache().put("leftEntryPath", (String)parameter.getCustomParam("leftEntryPath"));
    		}

    		String expressionStr = (String)parameter.getCustomParam(SHOW_EXPRESSION);
    		//初始化combo0
    		ComboEdit combofield0 = (ComboEdit)this.getControl(COMBOFIELD_0);
    		List<ExpressionProperty> defaultProps = ExpressionPropUtils.getDefaultProps(params, this);
    		// Caching level 0 under combofield0 lets recoverPropertys, recoverExpression and
    		// propertyChanged look up level-0 properties by number.
    		this.getPageCache().put(COMBOFIELD_0, SerializationUtils.toJsonString(defaultProps, true));
    		List<ComboItem> items = this.getItems(defaultProps);
    		combofield0.setComboItems(items);
    		if(WfUtils.isNotEmptyString(parameter.getCustomParam(TIP))){
    			this.getView().showTipNotification((String)parameter.getCustomParam(TIP), Integer.valueOf(3000));
    		}
    		// Called here so CACHE_ALL_FUNCTIONPROPS is filled before setFunctionBtnEnable reads
    		// it at the end.
    		initFunctionProps();//初始化所有函数节点
    		//有显示参数，依次设置combo的值，组装expression
    		if(WfUtils.isNotEmpty(expressionStr)){
    			
    			Stack<String> usedFunctions=new Stack<String>();
    			
    			// Peels function wrappers off the incoming text and records their numbers in
    			// usedFunctions and the cache.
    			expressionStr = splitFunction(expressionStr, usedFunctions);
    			
    			// Drops the ".id" that confirm appends, except for event expressions; for example,
    			// "model.creator.id" becomes "model.creator".
    			if(expressionStr.endsWith(".id") && !expressionStr.startsWith("event")){//缺少event表达式不支持.id
    				expressionStr = expressionStr.substring(0, expressionStr.length() - 3);
    			}
    			String rest = expressionStr;
				// Model and event expressions are matched level by level from combofield0 by path
				// prefix.
				if(expressionStr.startsWith("model") 
						|| expressionStr.startsWith("event")){
					recoverPropertys(expressionStr,startLevel);
					
				}else{
					//结构表达式非实体属性
	    			ProcessMarcoExpressionProp prop = ExpressionPropUtils.getPropByExpression(expressionStr, this);
	    			// Finds the longest dotted prefix that resolves to a structure property by
	    			// dropping the last ".segment" each round. For example, "a.b.c" tries "a.b.c",
	    			// then "a.b", then "a", and stops with null when no dot remains.
	    			while(prop == null){
	    				if(rest.contains(".")){
	    					rest = rest.substring(0, rest.lastIndexOf("."));
	    					prop = ExpressionPropUtils.getPropByExpression(rest, this);
	    				}else{
	    					break;
	    				}
	    			}
	    			if(prop!=null){
	    				String structurenumber = prop.getStructurenumber();
	    				// Fills combos from the structure number; the remainder after the prefix
	    				// and its dot is matched from the returned level onward.
	    				int index = recoverExpression(structurenumber);
	    				if(!rest.equals(expressionStr)){//先递归特殊的纯结构树表达式（非模型型）
	    					String tail = expressionStr.substring(rest.length()+1);
	    					recoverPropertys(tail,index);
	    				}
	    			}
				}
				
				// Rewraps the displayed expression with the function on top of the recovered
				// stack.
				if(!usedFunctions.isEmpty()){
					functionUpdateViewWin(usedFunctions.peek(),1);
				}
				
    		}else{
    			//无显示参数，default combo0的第一个元素开始
    			if(defaultProps.size() > 0){
    				// With no incoming expression, the first default is selected. Its first child
    				// is preselected and cached as current, and a third combo is shown if that
    				// child has children; a leaf default becomes current itself.
    				ExpressionProperty ep = defaultProps.get(0);
    				if(WfUtils.isNotEmpty(ep.getNumber())){
    					this.getModel().setValue(COMBOFIELD_0, ep.getNumber());
    				}
    				//获得初始化combo的第二级properties
    				List<ExpressionProperty> secondLevelProps = ExpressionPropUtils.getNextProps(ep, this, null);
    				if(secondLevelProps.size() > 0){
    					this.getView().setVisible(Boolean.TRUE, new String[]{"iconap0"});
    					showNextCombo(COMBOFIELD+"1", secondLevelProps);
    					ep = secondLevelProps.get(0);
    					this.getModel().setValue(COMBOFIELD+"1", ep.getNumber());
    					this.setViewWindowValAndCacheCurrentProp(ep);
    					//判断第二级是否有下一级
    					List<ExpressionProperty> threeLevelProps = ExpressionPropUtils.getNextProps(ep, this, null);
    					if(threeLevelProps.size() > 0){
    						this.getView().setVisible(Boolean.TRUE, new String[]{"iconap1"});
    						showNextCombo(COMBOFIELD+"2", threeLevelProps);
    					}
    				}else{
    					this.setViewWindowValAndCacheCurrentProp(ep);
    				}
    				
    			}else{
    				// Shown when no default properties came back for the given params.
    				this.getView().showTipNotification(ResManager.loadKDString("传参（）为空，请检查", "WfValExpressionPlugin_8", "bos-wf-formplugin", new Object[0]), Integer.valueOf(3000));
    			}
    			
    		}
    		
    		//根据当前属性设置函数按钮是否可用
    		String curPorp = getPageCache().get(CURRENTPROP);
    		if(WfUtils.isNotEmpty(curPorp)){
    			ExpressionProperty prop = SerializationUtils.fromJsonString(curPorp, ExpressionProperty.class);
    			setFunctionBtnEnable(prop);
    		}
    		
		} catch (Exception ex) {
			this.getView().showErrorNotification(ResManager.loadKDString("表达式初始化错误！原因：", "WfValExpressionPlugin_14", "bos-wf-formplugin", new Object[0]) + WfUtils.getExceptionStacktrace(ex));
			this.log.error("表达式初始化错误！原因：" + WfUtils.getExceptionStacktrace(ex));
		}
    }

	/**
	 * Matches the rest of an expression against the cached list of each level, consuming one
	 * matched path per pass. Each pass fills the combo, caches the property as current and opens
	 * the next level. It throws conditionParseError when a level has no cached list, an entry has
	 * an empty path, or no path prefixes the rest.
	 */
	private void recoverPropertys(String expressionStr, int level) {
		String rest=expressionStr;
		while(rest.length() > 0){//依次展开rest表达式
			
			String currentpropListJson = getPageCache().get(COMBOFIELD + level);
			if(WfUtils.isEmpty(currentpropListJson)){
				rest="";
				throw new KDException(WFErrorCode.conditionParseError(),
						new Object[] {ResManager.loadKDString("第", WF_VAL_EXPRESSION_PLUGIN_4, "bos-wf-formplugin", new Object[0]) + level + ResManager.loadKDString("级props解析为空！！！", "WfValExpressionPlugin_5", "bos-wf-formplugin", new Object[0])});
			}
			
			List<ExpressionProperty> props = SerializationUtils.fromJsonStringToList(currentpropListJson, ExpressionProperty.class);
			if(props == null){
				props = new ArrayList<>();
			}
			// With an empty list the loop below matches nothing, so the no-match error further
			// down is thrown.
			if(props.isEmpty()){
				rest="";
			}
			
			// Sorted by number length, longest first, before paths are tested, so the first prefix
			// match is taken from the longest numbers down.
			Collections.sort(props, new Comparator<ExpressionProperty>() {
					@Override
					public int compare(ExpressionProperty p1,
							ExpressionProperty p2) {
						if(p1.getNumber().length() == p2.getNumber().length()){
							return 0;
						}else{
							return p1.getNumber().length() < p2.getNumber().length()?1:-1;
						}
					}
			});
		
			boolean propsHasNotCurrentExpress = true;
			for(ExpressionProperty p :props){
				String path = p.getPath();
				if(WfUtils.isEmpty(path)){
					throw new KDException(WFErrorCode.conditionParseError(),
							new Object[] {ResManager.loadKDString("第", WF_VAL_EXPRESSION_PLUGIN_4, "bos-wf-formplugin", new Object[0]) + level + ResManager.loadKDString("级表达式属性获取错误！某个prop的path为空", "WfValExpressionPlugin_6", "bos-wf-formplugin", new Object[0])});
				}
				
				if(!rest.startsWith(path)){
					continue;
				}else{
					// Match: for example, with rest "model.creator" and a level-0 path "model",
					// combofield0 is set and rest becomes "creator" when model has children.
					this.getModel().setValue(COMBOFIELD + level, path);
					setViewWindowValAndCacheCurrentProp(p);
					level++;
    				//获得下一级properties
    				List<ExpressionProperty> nextProps = ExpressionPropUtils.getNextProps(p, this, null);
    				// Only combofield0 to combofield7 exist, so no combo is opened for level 8.
    				if(nextProps.size() > 0 && level < 8){
    					this.showNextCombo(COMBOFIELD + level, nextProps);
    					int iconShow = level-1;
    					this.getView().setVisible(Boolean.TRUE, new String[]{ICONAP + String.valueOf(iconShow)});
    				}
    				rest = rest.substring(path.length());
    				// The separating dot is dropped only when a next level exists; otherwise the
    				// next pass must match a path that starts with the dot, or it throws.
    				if(rest.length() > 0
    						&& nextProps.size() > 0
    						&& rest.startsWith(".")){
    					rest = rest.substring(1);
    				}
    				
					propsHasNotCurrentExpress=false;
					break;
				}
			}
			if(propsHasNotCurrentExpress){
				throw new KDException(WFErrorCode.conditionParseError(),
						new Object[] {ResManager.loadKDString("第", WF_VAL_EXPRESSION_PLUGIN_4, "bos-wf-formplugin", new Object[0]) + level + ResManager.loadKDString("级表达式属性获取错误！没有找到与当前表达式对应的path", "WfValExpressionPlugin_7", "bos-wf-formplugin", new Object[0])});
			}
		}
	}
	
	private void setViewWindowValAndCacheCurrentProp(ExpressionProperty currentProp){
		// Writes row 0 of the subject and expression fields and caches the property as current, so
		// later confirm and function checks see it.
		this.getModel().setValue(SUBJECT, WfUtils.isEmpty(currentProp.getFullName())?currentProp.getName():currentProp.getFullName(), 0);
		this.getModel().setValue(SHOW_EXPRESSION, currentProp.getExpression(), 0);
		this.getPageCache().put(CURRENTPROP, SerializationUtils.toJsonString(currentProp, true));
	}


    
	/**
	 * With a function applied, p is replaced by that function's property matching the stack top.
	 * Each function's own button stays enabled. Others are disabled for an empty expression or a
	 * boolean value type. They are enabled when p's control type equals the function's entity
	 * number, except that event expressions disable that button and stop the loop, leaving later
	 * buttons untouched.
	 */
	private void setFunctionBtnEnable(ExpressionProperty p) {
		String funcs = this.getPageCache().get(CACHE_ALL_FUNCTIONPROPS);
		if (WfUtils.isNotEmpty(funcs)) {
			String tuchedFunctions = this.getPageCache().get(CACHE_FUNCTIONNUMS);
			List<ExpressionProperty> functionProps = SerializationUtils.fromJsonStringToList(funcs, ExpressionProperty.class);
			if(WfUtils.isNotEmpty(tuchedFunctions)){
				Stack<String> funNums = (Stack<String>) SerializationUtils.fromJsonString(tuchedFunctions, Stack.class);
				for(ExpressionProperty f:functionProps){
					if(f.getNumber().equals(funNums.peek())){
						p=f;
						break;
					}
				}
			}
			String controlType = p.getControlType();
			for (ExpressionProperty e : functionProps) {
				String funcBtnNumber = e.getNumber().toLowerCase()+FUNCTION_MATCH;
				if(e.getNumber().equals(p.getNumber())){
					this.getView().setEnable(true, new String[] { funcBtnNumber });
					continue;
				}
				
				String expression = p.getExpression();
				
				if(WfUtils.isEmpty(expression) || "boolean".equalsIgnoreCase(p.getValuetype())){
					this.getView().setEnable(false, new String[] { funcBtnNumber });
				}else if (controlType != null && controlType.equals(e.getEntityNumber())) {
					if(expression.startsWith("event.") || expression.startsWith("Event.")){
						this.getView().setEnable(false, new String[] { funcBtnNumber });
						return;
					}
					this.getView().setEnable(true, new String[] { funcBtnNumber });
				} else {
					this.getView().setEnable(false, new String[] { funcBtnNumber });
				}
			}
		}
	}

	/**
	 * Peels nested wrappers from the outside in. For example, "absenum(model.x)" splits into
	 * "absenum" and "model.x)". The first piece matches as a prefix, is recorded, and leaves
	 * "model.x"; the second does not match. The cache is written only when the text contains "("
	 * and ends with ")".
	 */
	private String splitFunction(String expressionStr, Stack<String> usedFunctions) {
		if(expressionStr.contains("(") && expressionStr.endsWith(")")){
			String[] functions = expressionStr.split("\\(");
    		for (int i = 0; i < functions.length; i++) {
    			String function = functions[i];
				if(expressionStr.startsWith(function+"(") && expressionStr.endsWith(")")){
					usedFunctions.add(function);
					expressionStr = expressionStr.substring(function.length()+1, expressionStr.length()-1);
    	    		
    	    	}
			}
    		this.getPageCache().put(CACHE_FUNCTIONNUMS, SerializationUtils.toJsonString(usedFunctions));
		}
		
		return expressionStr;
	}
	/**
	 * Returns the cached function list, or loads it and caches it when the cache is missing or
	 * holds an empty list.
	 */
	private List<ExpressionProperty> initFunctionProps() {
		List<ExpressionProperty> functionProps=new ArrayList<ExpressionProperty>();
		String cacheFuncProps = getPageCache().get(CACHE_ALL_FUNCTIONPROPS);
		
		if(WfUtils.isNotEmpty(cacheFuncProps)){
			functionProps = SerializationUtils.fromJsonStringToList(cacheFuncProps, ExpressionProperty.class);
		}
		
		if(functionProps.size() < 1){
			functionProps = ExpressionPropUtils.getFunctionProps();
			getPageCache().put(CACHE_ALL_FUNCTIONPROPS, SerializationUtils.toJsonString(functionProps, true));
		}
		return functionProps;
	}



	/**
	 * Sets combo i to dot-segment i of the structure number and looks the segment up in that
	 * level's cache. It stops at the first segment not found and returns the index reached. For
	 * example, "a.b.c" with all segments found returns 3.
	 */
	private int recoverExpression(String structurenumber) {
		String[] expArr = structurenumber.split("\\.");
		int i = 0;
		String nodeId = null;
		// For fork results whose third segment contains "$", the text before "$" is passed as the
		// node id when loading children.
		if(structurenumber.contains(".forkResult.") && expArr.length > 2 && expArr[2].contains("$")){//接入第三层即可
			nodeId = expArr[2].split("\\$")[0];
		}
		while (i < expArr.length) {
			String expression = expArr[i];
			this.getModel().setValue(COMBOFIELD + String.valueOf(i), expression);
			//依次获取每级的props
			ExpressionProperty currentProp = getCurrentPropFromCacheByNumber(expression,COMBOFIELD + i);
			if(currentProp == null) {//说明expression结构数不完整，不回显
				break;
			}
			setViewWindowValAndCacheCurrentProp(currentProp);
			List<ExpressionProperty> props = ExpressionPropUtils.getNextProps(currentProp, this, nodeId);
			
			if(props !=null && !props.isEmpty()){
				this.getView().setVisible(Boolean.TRUE, new String[]{"iconap" + String.valueOf(i)});
				i++;
				// Children past index 7 are not shown, but i still advances.
				if(i < 8){//仅最多显示8个combo，数组索引7
					this.showNextCombo(COMBOFIELD + String.valueOf(i), props);
				}
			}else{
				i++;//无下级则跳过显示combofield
			}

		}
		return i;
	}

    /**
     * Each combo item's value is the property number and its caption is the property name.
     */
    private List<ComboItem> getItems(List<ExpressionProperty> props) {
    	List<ComboItem> items = new ArrayList<>(props.size());
    	for (IExpressionProperty prop : props) {
			ComboItem item = new ComboItem();
			item.setValue(prop.getNumber());
			item.setCaption(new LocaleString(prop.getName()));
			items.add(item);
		}
		return items;
	}

    
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.contains(COMBOFIELD)) {
        	Object value_o = this.getModel().getValue(propertyName);
        	String value = value_o.toString();
        	ExpressionProperty currentProp = null;
        	if(WfUtils.isEmpty(value)) {//清空props
        		// Splitting "combofield3" on the prefix gives "" and "3", so index 1 is the level.
        		int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
    	        this.getView().setVisible(Boolean.FALSE, new String[]{ICONAP + String.valueOf(level)});
    	        level++;
    	        removePropsInCacheAndHideCtl(level);
    	        //回滚
    	        level = level-2;
    	        if(level > -1) {
    	        	value = this.getModel().getValue(COMBOFIELD + level).toString();
    	        	currentProp = getCurrentPropFromCacheByNumber(value,COMBOFIELD + level);
    	        	if(currentProp != null){
    	        		setViewWindowValAndCacheCurrentProp(currentProp);
    	        	}
    	        }else {
    	        	this.getPageCache().remove(CURRENTPROP);
    	        	this.getModel().setValue(SUBJECT, "", 0);
    	        	this.getModel().setValue(SHOW_EXPRESSION, "", 0);
    	        }
        	}else {
        		String nodeId = (String)this.getView().getFormShowParameter().getCustomParam("nodeId");
        		currentProp = getCurrentPropFromCacheByNumber(value, propertyName);
        		if(currentProp != null){
        			setViewWindowValAndCacheCurrentProp(currentProp);
        		}
        		List<ExpressionProperty> props = new ArrayList<>();
        		try {
					props = ExpressionPropUtils.getNextProps(currentProp, this, nodeId);
				} catch (Exception exce) {
					this.getView().showErrorNotification(ResManager.loadKDString("根据事件参数获取expression表达式属性异常。","WfValExpressionPlugin_15", "bos-wf-formplugin", new Object[0]) + exce.getLocalizedMessage());
				}
        		
        		int level = Integer.parseInt(propertyName.split(COMBOFIELD)[1]);
        		this.getView().setVisible(Boolean.FALSE, new String[]{ICONAP + String.valueOf(level)});
        		level++;
        		//先删除props属性缓存或隐藏那级props的combo
        		removePropsInCacheAndHideCtl(level);
    	        //显示下一级combo
	        	if(props != null && !props.isEmpty() && level < 8){
	        		int i = level-1;
	        		this.getView().setVisible(Boolean.TRUE, new String[]{"iconap" + String.valueOf(i)});
	        		this.showNextCombo(COMBOFIELD + String.valueOf(level), props);//仅最多显示8个combo，数组索引7
	        	}
        	}
        	// Any applied function is forgotten because the shown expression has just been
        	// replaced.
        	this.getPageCache().remove(CACHE_FUNCTIONNUMS);
			if(currentProp !=null){
				setFunctionBtnEnable(currentProp);
			}
        }
    }

	/**
	 * The cached list under the combo's name is what later lookups by number read, so it must be
	 * written whenever a level is shown.
	 */
	private void showNextCombo(String comboName, List<ExpressionProperty> props) {
		ComboEdit nextComboEdit = (ComboEdit)this.getControl(comboName);
		nextComboEdit.setComboItems(this.getItems(props));
		this.getPageCache().put(comboName, SerializationUtils.toJsonString(props, false));
		this.getView().setVisible(Boolean.TRUE, new String[]{comboName});
	}

	/**
	 * Clears levels from level through 8, but only those that still have a cached list. For each,
	 * it empties the value, hides the combo and its icon, and drops the cache entry.
	 */
	private void removePropsInCacheAndHideCtl(int level) {
		IPageCache pageCache = this.getPageCache();
		for(int i = level;i<9;i++){
			if(WfUtils.isNotEmpty(pageCache.get(COMBOFIELD+i))){
				this.getModel().setValue(COMBOFIELD + i, "");
				this.getView().setVisible(Boolean.FALSE, new String[]{COMBOFIELD+i});
				this.getView().setVisible(Boolean.FALSE, new String[]{ICONAP + i});
				pageCache.remove(COMBOFIELD+i);
			}
		}
		
		
	}


    /**
     * 根据标识从缓存中获取props，再根据prop number获取当前prop
     * @param number prop number
     * @param controlName 控件编码缓存标记:combofield0...7
     * @return 当前prop
     */
	private ExpressionProperty getCurrentPropFromCacheByNumber(String number, String controlName) {
		final String currentpropListJson =  this.getPageCache().get(controlName);
        if(WfUtils.isNotEmpty(currentpropListJson)){
        	List<ExpressionProperty> props = SerializationUtils.fromJsonStringToList(currentpropListJson, ExpressionProperty.class);
        	for(ExpressionProperty p :props){
        		// The match ignores case and the first match wins. The result is null when the
        		// level has no cached list or no number matches.
        		if(number.equalsIgnoreCase(p.getNumber())){
        			return p;
        		}
        	}
        }
		return null;
	}
}
