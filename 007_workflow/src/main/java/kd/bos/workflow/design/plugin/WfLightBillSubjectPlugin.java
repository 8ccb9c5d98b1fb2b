/*
 * Backs a dialog that builds subject or message text in the content field by appending braced
 * field and expression tokens. At creation it reads the custom params, caches the entry marker and
 * a field-name-to-caption map in the page cache, and fills the insert-field combo from the
 * entity's fields. Picking a field, or closing the expression dialog opened by the insert button,
 * appends a token. Without the entry marker, the token gets a caption prefix and a slash
 * separator, and expression samples are cached. Confirm returns the content and the samples to the
 * parent, and both confirm and cancel clear the marker.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

public class WfLightBillSubjectPlugin extends AbstractWorkflowPlugin {
	
	/**
	 * Used only to log a missing entity number in afterCreateNewData.
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	//定义变量
    public static final String INSERTEXPRESSION = "insertexpression";
	//添加表单字段
	public static final String INSERTFIELD = "insertfield";

    public static final String CONFIRM = "confirm";
    public static final String CANCEL = "cancel";
    
  //标记入口
    public static final String FROM = "FROM";
    /**
     * Page cache key for the JSON map from field name to display caption; setFieldComboItems
     * writes it and propertyChanged reads it to build prefixes.
     */
    public static final String NUMBERMAPNAME = "numberMapName";

	private static final String CONTENT = "content";
	
	/**
	 * 表达式 sample 的页面缓存键
	 */
	public static final String PAGECACHE_SAMPLEMAP = "sampleMap";
	
	public static final String COSMIC = "cosmic";
	public static final String CUSTOM = "custom";
	public static final String SAMPLE = "sample";
	public static final String EXPRESSION = "expression";
	/**
	 * Custom parameter key under which the caller passes the entity number; the constant also
	 * names the missing parameter in the error log.
	 */
	public static final String ENTITYNUMBERBIG = "entityNumber";
	/**
	 * Field name dropped from the combo when the entity is wf_hitaskinst.
	 */
	private static final String DELEGATIONSTATE = "delegationstate";
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[]{CONFIRM,CANCEL,INSERTEXPRESSION});
    }

    @Override
    public void click(EventObject evt){
        // Keys are lowercased before comparison, so the lowercase constants match whatever the
        // case of the control key.
        String key=((Control)evt.getSource()).getKey().toLowerCase();
        if(key.equals(INSERTEXPRESSION)){
        	showExpressionForm();
        }else if(CONFIRM.equals(key)){
        	getPageCache().remove(FROM);
            Map<String,Object> returnData=new HashMap<String,Object>();
            // The parent gets the raw content value under customSubject and the sample map as its
            // JSON string, which is null if no sample was cached.
            returnData.put("customSubject", this.getModel().getValue(CONTENT));
            
            //返回缓存中的 sampleMap
            returnData.put("sample", getPageCache().get(PAGECACHE_SAMPLEMAP));
           
            
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if(CANCEL.equals(key)){
        	getPageCache().remove(FROM);
            this.getView().close();
        }
    }

	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key=closedCallBackEvent.getActionId();
        if(INSERTEXPRESSION.equals(key)){
            Object returnObj=closedCallBackEvent.getReturnData();
            Map<String,Object> returnMap=(Map<String,Object>)returnObj;
            // Nothing changes unless a non-null expression came back with a non-empty prop string;
            // prop is JSON whose name, fullName and sample entries drive the prefix and the sample
            // cache.
            if(returnMap!=null&&!WfUtils.isNullObject(returnMap.get(EXPRESSION))){
            	if(!WfUtils.isNotEmptyString(returnMap.get("prop"))) {
            		return;
            	}
            	
            	Map<String,String> propMap=SerializationUtils.fromJsonString(returnMap.get("prop").toString(), Map.class);

                Object content= this.getModel().getValue(CONTENT);
                // Missing or empty content is treated as an empty string, so a new token is not
                // preceded by a leftover value.
                content=WfUtils.isNotEmptyString(content)? content :"";
                
				//表达式
				String expression = "{"+ returnMap.get(EXPRESSION) +"}";
				
				//未标记入口且有名称时，添加名称前缀
				if(WfUtils.isEmpty(getPageCache().get(FROM)) && WfUtils.isNotEmpty(propMap.get("name"))) {
					//多语言 propName
					String propName = WfUtils.isEmpty(propMap.get("fullName")) ? propMap.get("name") : propMap.get("fullName");
					// fullName takes precedence over name when present, and the prefix is joined
					// with a full-width colon.
					expression = propName + "："+ expression;
					
					//缓存表达式 sample
					if(WfUtils.isNotEmptyString(propMap.get(SAMPLE))) {
						
						// The sample map lives in the page cache as JSON, so each time it is
						// parsed, extended and written back; it is keyed by the bare expression
						// without braces, and a repeated expression overwrites its earlier sample.
						Map<String,String> sampleMap = WfUtils.isNotEmpty(getPageCache().get(PAGECACHE_SAMPLEMAP)) ? 
								SerializationUtils.fromJsonString(getPageCache().get(PAGECACHE_SAMPLEMAP), Map.class) : new HashMap<String,String>();

						sampleMap.put(returnMap.get("expression").toString(), propMap.get(SAMPLE));
						getPageCache().put(PAGECACHE_SAMPLEMAP, SerializationUtils.toJsonString(sampleMap));
					}
					
					//首位斜杠
					if(WfUtils.isNotEmptyString(content)) {
						
						expression = "/"+ expression ;
					}
				}
                
				// Example: content "A", fullName "Amount", expression "x" and no entry marker give
				// "A/Amount：{x}"; with the marker set, the result is "A{x}".
				content = content + expression;
                
                //消息内容限长255，超出直接截取
                if ("wf_autocoordinatemsg".equals(getView().getEntityId()) &&  content.toString().length() > 255) {
                	// Only the wf_autocoordinatemsg form caps content. subSequence(0, 255) keeps
                	// the first 255 characters, so a 300-character result loses its last 45, even
                	// if that splits a token.
                	content =  content.toString().subSequence(0, 255);
                }
                
                this.getModel().setValue(CONTENT,content);
            }
        }
    }
	
	/**
	 * 插入表达式，调用设计器流程变量规则配置弹出界面
	 */
    private void showExpressionForm() {
        // Everything passed to the expression dialog comes from the custom params this form was
        // opened with.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String modelJson= (String)showParameter.getCustomParam("modelJson");
        
        String entityNumber= (String)showParameter.getCustomParam(ENTITYNUMBERBIG);
        //来自与入口entityNumber或多语言MSG
        String comeFrom = (String) showParameter.getCustomParam(FROM);
        Map<String,Object> content=new HashMap<String,Object>();
        content.put("bpmnModel", modelJson);
        content.put("entityNumber", entityNumber);

        //默认规则类型
        content.put("ruleType", ConditionalRuleType.skip);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");

        //条件
		if(WfUtils.isNotEmpty(comeFrom) && "MSG".equals(comeFrom)) {
			
			// Applies only for entry marker MSG: a type other than cosmic or custom switches the
			// rule type to sequenceFlow, while cosmic and custom use EventConfig and forward
			// eventnumber.
			String type = (String) showParameter.getCustomParam("type");
            if(!COSMIC.equals(type)&&!CUSTOM.equals(type)) {
            	
            	content.put("ruleType", ConditionalRuleType.sequenceFlow);
            }else {
            	
            	content.put("ruleType", "EventConfig");
            	content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
            }
		}
        // INSERTEXPRESSION is the action id that closedCallBack matches to append the returned
        // expression.
        showForm(INSERTEXPRESSION,"wf_valueexpression",content);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	FormShowParameter parameter = getView().getFormShowParameter();
        String entityNumber =(String) parameter.getCustomParam("entityNumber");
        
        //标记入口
        if(WfUtils.isNotEmptyString(parameter.getCustomParam(FROM))) {
        	// The marker is kept in the page cache because the later click, close and change
        	// handlers read it there; while it is set, inserted tokens get no caption prefix or
        	// slash.
        	getPageCache().put(FROM, (String) parameter.getCustomParam(FROM));
        }
        
        
        //未传入类型
        if(WfUtils.isEmptyString(parameter.getCustomParam("type"))) {
        	
        	// When no type is given and the entity number is empty, the error is logged and no
        	// fields are loaded.
        	if(WfUtils.isEmptyString(entityNumber)) {
        		
        		log.error(String.format("单据主题参数出错--参数为空！ %s %s","WfLightBillSubjectPlugin",ENTITYNUMBERBIG));
        	} else {
        		setFieldComboItems(entityNumber);
        	}
        	
         //传入类型时仅在有 entityNumber 时加载字段
        }else {
        	// When a type is given, a missing entity number is accepted without logging and the
        	// combo stays empty.
        	if(WfUtils.isNotEmptyString(entityNumber)) {
        		setFieldComboItems(entityNumber);
        	}
        }
        
        //构造流程主题
        if(WfUtils.isNotEmptyString(parameter.getCustomParam("value"))) {
        	 // An incoming value pre-fills the content, so later inserts are appended to the
        	 // existing subject.
        	 this.getModel().setValue(this.CONTENT,parameter.getCustomParam("value"));
        }
    }

    /**
     * 字段列表
     * @param entityNumber
     */
    private void setFieldComboItems(String entityNumber) {
    	
    	// Builds the insert-field list. It skips fields without an alias, the delegation state of
    	// wf_hitaskinst, fields that are not field handles, fields owned by another entity, and
    	// basedata, multi-select basedata and attachment fields.
    	Map<String,String> numberMapName=new HashMap<String,String>();
        // Walks every field in the entity metadata; each field that passes the filters becomes a
        // combo item holding its name and display name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator iter = entityType.getAllFields().values().iterator();
        List<ComboItem> items=new ArrayList<ComboItem>();
        while(iter.hasNext()){
            ComboItem item=new ComboItem();
            IDataEntityProperty fieldProp =(IDataEntityProperty) iter.next();
            if(WfUtils.isEmpty(fieldProp.getAlias())) {
            	continue;
            }
            if(entityNumber.equals("wf_hitaskinst") && DELEGATIONSTATE.equals(fieldProp.getName())) {
            	continue;
            }
            
            //过滤扩展实体字段
            if(fieldProp instanceof IFieldHandle){
            	// The owner check runs only when the parent has a name; a field whose parent name
            	// is empty passes it.
            	if(WfUtils.isNotEmpty(fieldProp.getParent().getName())) {
            		
            		if(!entityNumber.equals(fieldProp.getParent().getName())) 
            			continue;
            	}
            	
            	//去除多选基础资料字段
            	if(fieldProp instanceof MulBasedataProp) 
            		continue;
                // At this point the field is a handle and not multi-select; basedata and
                // attachment handles are dropped here as well.
                if(!(fieldProp instanceof BasedataProp)&&!(fieldProp instanceof AttachmentProp)){
                    item.setValue(fieldProp.getName());
                    item.setCaption(((IFieldHandle)fieldProp).getDisplayName());

                    //缓存字段编码与显示名称
                    numberMapName.put(item.getValue(), (item.getCaption()).toString());
                    items.add(item);
                }
            }
        }
        
        ComboEdit fieldCombo=this.getControl(INSERTFIELD);
        //字段实体名结构
        getPageCache().put(NUMBERMAPNAME, SerializationUtils.toJsonString(numberMapName));
        
        // The map is cached even when no field qualifies, as an empty JSON object.
        fieldCombo.setComboItems(items);
    }
	




	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		
		String propertyName=e.getProperty().getName().toLowerCase();
		// Reacts to the insert-field combo: each pick appends the field token with the same prefix
		// rules as closedCallBack, taking the caption from the cached map instead of returned
		// JSON.
		if(INSERTFIELD.endsWith(propertyName)) {
	        Object fieldObj = this.getModel().getValue(INSERTFIELD);
	        if(WfUtils.isNotEmptyString(fieldObj)) {
	        	 Object content= this.getModel().getValue(CONTENT);
	             content=WfUtils.isNotEmptyString(content)? content :"";
				//字段值
				String fieldValue = "{"+ fieldObj +"}";
				
				//未标记入口时添加字段名称前缀
				if(WfUtils.isEmpty(getPageCache().get(FROM))) {
					//多语言 name
					String numberMapNameStr = getPageCache().get(NUMBERMAPNAME);
					if(WfUtils.isNotEmpty(numberMapNameStr)) {

						Map<String,String> numberMapName=SerializationUtils.fromJsonString(numberMapNameStr,Map.class);
						// Example: picking field amount with caption Amount into content "A", with
						// no entry marker, gives "A/Amount：{amount}".
						String name = numberMapName.get(fieldObj);
						
						fieldValue = name + "："+ fieldValue ;
					}
					
					//首位斜杠
					if(WfUtils.isNotEmptyString(content)) {
						
						fieldValue = "/"+ fieldValue ;
					}
				}
	            
				//流程主题
	            content = content + fieldValue;
	            
	            //消息内容限长255，超出直接截取
                if ("wf_autocoordinatemsg".equals(getView().getEntityId()) &&  content.toString().length() > 255) {
                	// Same 255-character cap on the message form as for inserted expressions.
                	content =  content.toString().subSequence(0, 255);
                }
	            this.getModel().setValue(CONTENT,content);	
	        }
		}
    }

}
