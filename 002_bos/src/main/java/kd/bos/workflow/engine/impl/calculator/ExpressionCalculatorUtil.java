/*
 * Fills text templates and reads field values for a workflow engine, using business documents
 * loaded from the form service or taken from the current command context. Two groups of methods
 * work together. The field readers (getFieldValue, getEntryFieldValue) strip a field prefix, split
 * off an optional trailing "entryentity.dpt" marker that maps users to their main organisation,
 * and return ids. The template parsers (contentParser, parseParticipantDisplayValue) replace each
 * "{key}" and each "@...@" entry block, either from a document property or from an expression
 * evaluated against a VariableScope. That scope carries the transient variables "model", "lang"
 * and any extra parameters, and each evaluation removes them again once it finishes.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 *  表达式计算工具
 */
public class ExpressionCalculatorUtil {

	/**
	 * Shared by all static methods; most recoverable failures are logged at info level and then
	 * swallowed.
	 */
	private static Log logger = LogFactory.getLog(ExpressionCalculatorUtil.class);

	/**
	 * removeFieldPrefix checks PROC_, then ENTI_, then ENTRY_, and strips at most one of them.
	 */
	public final static String PROCESS_PREFIX = "PROC_";//单据流程属性 字段

	public final static String ENTITY_PREFIX = "ENTI_";//表单字段

	public final static String ENTRY_PREFIX = "ENTRY_";//表单分录字段

	/**
	 * Default participant display template; when it is chosen, parseParticipantDisplayValue trims
	 * empty parts around the "|" afterwards.
	 */
	public final static String DEFULTFORMAT = "{name}|{position}";
	public static final String POSTIONINFO = "postionInfo";
	/**
	 * Key of the position value in the user rows from UserServiceHelper.get, and in the rows kept
	 * in dptIdAndValueMap.
	 */
	public static final String POSITION = "position";

	/**
	 * 根据字段名字去封装好的对象里面去取值，目前支持表单、表单分录
	 */
	public static Object getFieldValue(String entityNumber,String businessKey,String  field){

		//去掉前缀
		String fieldWithoutPrefix = removeFieldPrefix(field);

		//单据
		CommandContext commandContext = Context.getCommandContext();
		// The value comes from one of three sources, tried in order: the parsed business object in
		// the command context, a full load when the field is multi-basedata, or a query of just
		// that field by id. Example: "ENTI_creator.entryentity.dpt" becomes fields
		// ["creator","entryentity.dpt"], so the creator's id is read and then mapped to the user's
		// main organisation id.
		DynamicObject model = null;
		Object value=null;
		// Returns null for an empty field, which makes the whole method return null. A field with
		// no "entryentity.dpt" marker gives a single element.
		String [] fields = getFieldInfo(fieldWithoutPrefix,false);
		if(null != fields && fields.length > 0) {
			String fieldForBill = fields[0];
			boolean isMulBasedataProp = isMulBasedataProp(entityNumber, fieldForBill);
			// True only when the context object is the same entity and the same bill, so an
			// already parsed object is reused instead of being read again.
			boolean hasFomrContext = fromContext(entityNumber, businessKey, commandContext);
			//从流程参数里面取值
			if (hasFomrContext) {
				model = commandContext.getParsedBusinessObject();

			}else if(isMulBasedataProp) {
				// A multi-basedata value is a collection of rows, which the single-field query
				// below is not used for, so the full object is loaded.
				model = WfUtils.findBusinessObject(businessKey, entityNumber);
			}else {
					//先查询单据ID
				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				Object billId = businessKey;
				if(entity.getPrimaryKey() instanceof LongProp){
					// Long.valueOf throws NumberFormatException when the business key is not
					// numeric; string keys are passed through as they are.
					billId = Long.valueOf(businessKey);
				}
				// Only fieldForBill is selected, filtered on the primary key. The first row is
				// used and any further rows are ignored.
				DynamicObjectCollection models = QueryServiceHelper.query(
						"Workflow.ParticipantCalculator",
						entityNumber,
						fieldForBill,
						new QFilter[]{new QFilter("id", "=", billId)},
						null
				);
				if(models!=null&&models.size()>0){
					model = models.get(0);
				}
			}


			// Every source can leave model null, for example when the query finds no bill, and
			// that case is reported as a not-found error rather than returning null.
			if (model == null) {
				throw new WFObjectNotFoundException(null, WFErrorCode.objectNotFoundError(), entityNumber,businessKey);
			}
			if(isMulBasedataProp) {
				Object fieldValue = model.get(fieldForBill);
				if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
					// A value that is not a collection leaves value null; otherwise a list of the
					// basedata ids is returned.
					value = getObjIdsForMulbaseDataProp((DynamicObjectCollection) fieldValue);
				}
			}else {
				Object fieldValue = model.get(fieldForBill);
				if (null != fieldValue) {
					if (fieldValue instanceof DynamicObject) {
						// For a basedata reference, the "_id" companion property gives the primary
						// key directly. Values that are neither DynamicObject nor Long leave value
						// null.
						value = model.get(fieldForBill + "_id"); //基础资料一般是DynamicObject类型，不能直接使用get取主键的值
					} else if (fieldValue instanceof Long) {
						value = fieldValue;
					}

					// 如果是用户，取其主组织
					if (fields.length == 2) {
						// Two fields means the "entryentity.dpt" marker was present, so the user
						// id is replaced by that user's main organisation id.
						value = UserServiceHelper.getUserMainOrgId((Long)value);
					}
				}
			}
		}

		return value;

	}
	/**
	 * 是否是多基础资料
	 * @param entityNumber
	 * @param field
	 * @return
	 */
	private static boolean isMulBasedataProp(String entityNumber,String field) {
		// Looks up the property on the main entity only; an entry field name never matches here,
		// so it gives false.
		MainEntityType  mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
		if(null != mainEntiyType) {
			if(mainEntiyType.getProperty(field) instanceof MulBasedataProp) {
				return true;
			}
		}
		return false;
	}
	/**
	 * 多基础数据，获取明细中多基础数据的id
	 * @param
	 * @return
	 */
	public  static List<Long> getObjIdsForMulbaseDataProp(DynamicObjectCollection objCollection){
		// Each multi-basedata row holds the referenced object under "fbasedataid". Only non-empty
		// Long ids are collected, in row order and with duplicates kept; a null or empty
		// collection gives an empty list.
		List<Long> objIds = new ArrayList<>();
		if(WfUtils.isNotEmptyForCollection(objCollection)) {
			Object objDetail = null;
			DynamicObject objDynamic = null;
			Object objId = null;
			for (DynamicObject obj :objCollection) {
				objDetail = obj.get("fbasedataid");
				if(null != objDetail && objDetail instanceof DynamicObject) {
					objDynamic = (DynamicObject) objDetail;
					objId = objDynamic.get("id");
					if(WfUtils.isNotEmptyString(objId) && objId instanceof Long) {
						objIds.add((Long)objId);
					}
				}
			}
		}
		return objIds;
	}

	/**
	 * 根据分录字段去获取分录数据，目前支持人员的分录，人员属于分录字段的部门。
	 */
	public static DynamicObjectCollection getEntryFieldValue(String entityNumber,String fieldWithEntryKey,String businessKey){

		//去掉前缀
		String fieldWithoutPrefix = removeFieldPrefix(fieldWithEntryKey);

		// Gathers the referenced ids from entry rows (props length 2) or from sub-entry rows plus
		// their parent rows (props length 3), as a collection of single-"id" objects. With the dpt
		// marker, the ids are turned into main organisation ids; an empty or null result gives
		// null.
		CommandContext ctx = Context.getCommandContext();
		DynamicObjectCollection collection = null;
		// With isBelongToEntry true and the marker present, fields[0] ends in " id ", which
		// getPropsFromField needs before it will split the path.
		String [] fields = getFieldInfo(fieldWithoutPrefix,true);
		if(null != fields && fields.length > 0) {
			String fieldForBill = fields[0];
			String[] props = getPropsFromField(fieldForBill);
			boolean isMulBasedataPropForEntry = isMulBasedataPropForEntry(entityNumber,props);
			CommandContext commandContext = Context.getCommandContext();
			boolean hasFomrContext = fromContext(entityNumber,businessKey,commandContext);
			if(hasFomrContext){
				DynamicObject model = ctx.getParsedBusinessObject();
				if(model != null && null != props){
					// dt is a fresh type for each call. Its only property, "id", is registered
					// once, typed from the first row's primary key class, so get(0) below always
					// refers to that property.
					DynamicObjectType dt=new DynamicObjectType("PlainObject");
					//适用分录

					if(props.length == 2) {
						DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
						if(entryDatas != null && entryDatas.size() > 0) {
							if(collection == null){
								// Registers the "id" property on dt, so the size checks in the
								// non-multi-basedata loop pass for every row.
								collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
							}
							String propField = props[1];
							// 适用多基础
							if(isMulBasedataPropForEntry) {
								for (DynamicObject data : entryDatas) {
									Object fieldValue = data.get(propField);
									if(null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
										// For multi-basedata, each row's whole value collection is
										// appended as it is, instead of being reduced to primary
										// keys as in the branch below.
										collection.addAll((DynamicObjectCollection)fieldValue);
									}
							    }
							} else {
								DynamicObject obj =null;
								DynamicObject entryField = null;
								for(DynamicObject data : entryDatas) {
	                                obj = new DynamicObject(dt, true);
	                                entryField = data.getDynamicObject(propField);
	                                if(null != entryField &&  dt.getProperties()!=null &&  dt.getProperties().size() > 0) {
	                                   // setValueFast writes the referenced object's primary key
	                                   // into the single "id" property. Rows whose reference is
	                                   // null are skipped.
	                                   dt.getProperties().get(0).setValueFast(obj, entryField.getPkValue());
	                                  collection.add(obj);
	                                }
								}
							}

						}

				    //单据明细分录的字段，二级分录--要取出自己的数据，还要取出父亲的数据
					}else if(props.length == 3) {
						// Three parts mean entry, sub-entry and field. Sub-entry values are
						// collected first, then the main entry rows are added to the same
						// collection.
						DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
						//取子分录中的数据
						for (DynamicObject data : entryDatas) {
	                          DynamicObjectCollection subEntryDatas = data.getDynamicObjectCollection(props[1]);
	                            if(subEntryDatas != null && subEntryDatas.size() > 0) {
	                            	if(collection ==null) {
	                            	    // The id type is taken from the first non-empty
	                            	    // sub-entry's first row and is then reused for every later
	                            	    // row.
	                            	    Class<?>propertyType = subEntryDatas.get(0).getPkValue().getClass();
	                            	    DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
	                                    dt.registerSimpleProperty(property);
	                                    collection = new DynamicObjectCollection(dt,(String) null);
	                            	}
	                            	for(DynamicObject subData : subEntryDatas) {
	                                    DynamicObject subEntryField = subData.getDynamicObject(props[2]);
	                                    DynamicObject obj = new DynamicObject(dt, true);
	                                    if(null != subEntryField && dt.getProperties()!=null && dt.getProperties().size() > 0) {
	                                      dt.getProperties().get(0).setValueFast(obj, subEntryField.getPkValue());
	                                      collection.add(obj);
	                                  }
	                            	}
	                            }
						}
						//取主分录中的数据
	                    if(entryDatas != null && entryDatas.size() > 0) {
	                    	// The type is registered here only when no sub-entry had rows;
	                    	// otherwise dt already has its "id" property.
	                    	if(collection == null) {
	                    		Class<?>propertyType = entryDatas.get(0).getPkValue().getClass();
	                    	    DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
	                            dt.registerSimpleProperty(property);
	                            collection = new DynamicObjectCollection(dt,(String) null);
	                     	}
	                    	for(DynamicObject data : entryDatas) {
	                                DynamicObject entryField = data.getDynamicObject(props[1]);
	                                DynamicObject obj = new DynamicObject(dt, true);
	                                    if(null != entryField && dt.getProperties()!=null &&  dt.getProperties().size() > 0) {
	                                      dt.getProperties().get(0).setValueFast(obj, entryField.getPkValue());
	                                      collection.add(obj);
	                                 }
	                         }
	                   	}
	                }
				}

			}else {
				// 适用多基础
               if(isMulBasedataPropForEntry) {
                  if(null != props && 1 < props.length) {
                     // The multi-basedata path needs the whole entry collection, so the bill is
                     // fully loaded rather than queried for one field.
                     DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
					DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
					if(entryDatas != null && entryDatas.size() > 0) {
						if(collection ==null) {
							DynamicObjectType dt=new DynamicObjectType("PlainObject");
	                    	collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
                    	}
                     for (DynamicObject data : entryDatas) {
                       Object fieldValue = data.get(props[1]);
                        if(null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
                          collection.addAll((DynamicObjectCollection)fieldValue);
                       }
                    }
				   }
                  }
		        }else {
					//先查询单据ID
				MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
				Object billId = businessKey;
				if(entity.getPrimaryKey() instanceof LongProp){
					billId = Long.valueOf(businessKey);
				}
				// When no context object applies and the field is not multi-basedata, the query
				// result itself is returned, so its rows carry the selected field and not a built
				// "id" column.
				collection = QueryServiceHelper.query(
						"Workflow.ParticipantCalculator",
						entityNumber,
						fieldForBill,
						new QFilter[]{new QFilter("id", "=", billId)},
						null
				);
		       }


			}
			if (fields.length == 2) {
				// Takes precedence over the empty check below, so a null or empty collection still
				// goes to getOrgIdsFromCollection, which then returns null.
				return getOrgIdsFromCollection(collection,entityNumber);
			}else if(collection == null || collection.isEmpty()){
				return null;
			}
		}

		return collection;

	}
	/**
	 * 分录中是否是多基础资料
	 * @param entityNumber
	 * @param props
	 * @return
	 */
	public static boolean isMulBasedataPropForEntry(String entityNumber,String[] props) {
		// True only when props[0] names an entry on the main entity and props[1] is a
		// multi-basedata property of that entry's row type. Further path parts are not checked.
		if (null != props && props.length > 1) {
			MainEntityType mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
			if (null != mainEntiyType) {
				DynamicProperty dynamicProperty = mainEntiyType.getProperty(props[0]);
				if (null != dynamicProperty && dynamicProperty instanceof EntryProp) {
					EntryProp entryProp = (EntryProp) dynamicProperty;
					if (null != entryProp) {
						IDataEntityType dynamicObjectType = entryProp.getItemType();
						if (null != dynamicObjectType && dynamicObjectType instanceof EntryType) {
							EntryType entryType = (EntryType) dynamicObjectType;
							if (null != entryType) {
								if(entryType.getProperty(props[1]) instanceof MulBasedataProp) {
									return true;
								}

							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * 取部门属性
	 *
	 * @param collection
	 * @return
	 */
	private static DynamicObjectCollection getOrgIdsFromCollection(DynamicObjectCollection collection, String entityNumber) {
		// Each object is created with the bill entity's own type, and its "id" is set to the
		// user's main organisation id. Non-Long or empty ids are skipped, and a null or empty
		// input gives null.
		DynamicObjectCollection orgIds = null;
		if(null != collection && collection.size() > 0) {
			orgIds = new DynamicObjectCollection();
			Object fieldValueForBilll = null;
			DynamicObject orgId = null;
			Long userId = null;
			for(DynamicObject objCol :collection) {
				fieldValueForBilll = objCol.get("id");
				if(WfUtils.isNotEmptyString(fieldValueForBilll) && fieldValueForBilll instanceof Long) {
					userId = (Long) fieldValueForBilll;
					if(WfUtils.isNotEmpty(userId)){
						orgId = BusinessDataServiceHelper.newDynamicObject(entityNumber);
						orgId.set("id",UserServiceHelper.getUserMainOrgId(userId));
						orgIds.add(orgId);
					}
				}
			}
		}
		return orgIds;
	}
	/**
	 * 获取Fields
	 *
	 * @param field
	 * @param isBelongToEntry
	 * @return
	 */
	private static String[] getFieldInfo(String field, boolean isBelongToEntry) {
		// Cuts the field one character before "entryentity.dpt" to drop the separator. Example:
		// "creator.entryentity.dpt" gives index 8 and substring(0,7) "creator". For entries, " id
		// " is appended.
		if(WfUtils.isNotEmpty(field)) {
			String splitChar = "entryentity.dpt";// 如果本单据存在分录，分录上有人员，把分录的人员对应 的组织也加入
			if (field.contains(splitChar)) {
				int fieldForUserIndex = field.indexOf(splitChar);
				String fieldForBill = field.substring(0, fieldForUserIndex - 1);
				String fieldForExtend = splitChar;
				if (isBelongToEntry) {
					return new String[]{fieldForBill + " id ",fieldForExtend};
				} else {
					return new String[]{fieldForBill, fieldForExtend};
				}
			} else {
				return new String[]{field};
			}
		}else{
			return null;
		}
	}
	/**
	 *  根据分录对象组装数据对象
	 *
	 * @param entryDatas
	 * @param dt
	 * @return
	 */
	private static DynamicObjectCollection getDynamicObjectCollectionByEntryDatas(DynamicObjectCollection entryDatas, DynamicObjectType dt) {
		// Uses the first entry row's primary key class as the "id" property type, so entryDatas
		// must not be empty, which every caller checks first.
		Class<?>propertyType = entryDatas.get(0).getPkValue().getClass();
		DynamicSimpleProperty property = new DynamicSimpleProperty("id", propertyType, null);
       dt.registerSimpleProperty(property);
       return new DynamicObjectCollection(dt,(String) null);
	}
	/**
	 * 分录字段的拼装
	 *
	 * @param fieldWithoutPrefix
	 * @return
	 */
	public static String[] getPropsFromField(String fieldWithoutPrefix) {
		// Needs the " id " suffix that getFieldInfo adds for entries. Example: "entryentity.user
		// id " becomes ["entryentity","user"]. With no suffix or no dot, it returns null.
		if(fieldWithoutPrefix.endsWith(" id ")) {
			fieldWithoutPrefix = fieldWithoutPrefix.substring(0, fieldWithoutPrefix.lastIndexOf(" id "));
			if(fieldWithoutPrefix.contains(".")) {
				return fieldWithoutPrefix.split("\\.");
			}
		}
		return null;
	}
	/**
	 * 根据宏名称取得宏解析器，再由解析器计算值
	 *
	 * @param variableScope
	 * @param macroName
	 * @return
	 */
	public static Object getVariableValue(VariableScope variableScope, String macroName) {
		// Business model scopes have no macros, so they give null. Any other scope is cast to
		// ExecutionEntity, which throws ClassCastException for a different scope type.
		if (variableScope instanceof BusinessModelVariableScope) {
			return null;
		}else{
			String fieldWithoutPrefix=removeFieldPrefix(macroName);
			MacroParser macroParser = Context.getProcessEngineConfiguration().getMacroParser(fieldWithoutPrefix);
			return macroParser.parseMacro((ExecutionEntity) variableScope);
		}
	}

	/**
	 * 去除字段的前缀
	 *
	 * @param fieldWithPrefix 带有前缀的字段
	 * @return
	 */
	public static String removeFieldPrefix(String fieldWithPrefix) {
		// Example: "ENTRY_entryentity.user" gives "entryentity.user"; a field with no known prefix
		// comes back unchanged. A null argument throws NullPointerException.
		if(fieldWithPrefix.startsWith(PROCESS_PREFIX)){
			return fieldWithPrefix.substring(PROCESS_PREFIX.length());
		}
		if(fieldWithPrefix.startsWith(ENTITY_PREFIX)){
			return fieldWithPrefix.substring(ENTITY_PREFIX.length());
		}
		if(fieldWithPrefix.startsWith(ENTRY_PREFIX)){
			return fieldWithPrefix.substring(ENTRY_PREFIX.length());
		}
		return fieldWithPrefix;
	}

	/**
	 * 获取字符串中的关键字{}
	 *
	 * @param subjectDef
	 * @return
	 */
	public static List<String> getKeywords(String subjectDef) {
		// Captures the text between an unescaped "{" and the next unescaped "}". Example:
		// "No.{billno} by {creator.name} \{x\}" gives ["billno","creator.name"]; the escaped
		// braces are skipped.
		String reg = "(?<=(?<!\\\\)\\{)(.*?)(?=(?<!\\\\)\\})";
		Matcher matcher = Pattern.compile(reg).matcher(subjectDef);
		List<String> list = new ArrayList<>();
		while (matcher.find()) {
			list.add(matcher.group());
		}
		return list;
	}

	/**
	 * 主题解析
	 *
	 * @param businessKey
	 * @param entityNumber
	 * @param scope
	 */
	public static String contentParser(String subjectDef, String businessKey, String entityNumber, VariableScope scope, String lang, boolean userFormat) {
		// Loads the bill and exposes lang as a transient variable for the nested parse. Any
		// exception is logged, and content, still null at that point, is returned.
		String content=null;
		try {
			DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
			scope.setTransientVariable("lang", lang);
			content = contentParser(subjectDef, dynObj, scope, userFormat);
		} catch (Exception e) {
			logger.info(WfUtils.getExceptionStacktrace(e));
			return content;
		}finally {
			// Runs on success and on failure alike, so the lang variable never stays on the
			// caller's scope.
			scope.removeTransientVariable("lang");
		}

		return content;
	}

	/**
	 * Passes no extra parameters, so only "model" and the scope's own variables are visible to the
	 * expressions.
	 */
	public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope,boolean userFormat) {
		return contentParser( subjectDef, dynObj,  scope, null,userFormat);
	}

	/**
	 * 主题解析，先通过object获取值，如果object里面没有值，那么通过表达式去解析
	 *
	 * @param subjectDef
	 * @param dynObj
	 * @param param
	 * @return
	 */
	public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
		// An empty template gives "". A null object returns the template untouched, except for
		// event scopes, which resolve values through expressions alone.
		if (WfUtils.isEmpty(subjectDef)) {
			return "";
		}

		if (dynObj == null && !(scope instanceof EventModelVariableScope)) {
			logger.info(String.format("contentParser calc error: model object is null.[%s]", subjectDef));
			return subjectDef;
		}

		String lang = (String) scope.getTransientVariable("lang"); // 可能需要多语翻译，如果没定义语言项，按当前环境语言项
		if (lang == null) {
			lang = RequestContext.get().getLang().toString();
		}

		// Entry blocks "@...@" are expanded first, unless the scope's isfrommsg flag is true; the
		// "{...}" placeholders inside non-empty blocks are replaced there.
		if (StringUtils.isBlank(scope.getTransientVariable("isfrommsg"))
				|| !(Boolean) scope.getTransientVariable("isfrommsg")) {
			subjectDef = parserEntryExpression(subjectDef, dynObj, scope, param, userFormat);
		}

		// 位置关键字填充
		List<String> keys = getKeywords(subjectDef);
		for (String key : keys) {
			try {
				String value = "";
				boolean isModelProp = false;
				try {
					// dynObj.get throws for an unknown property name, so the catch treats such a
					// key as an expression. Example: "model.billno" is not a property and is
					// evaluated.
					if (dynObj != null && dynObj.get(key) != null) {
						isModelProp = true;
					}
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
				if (key != null && !isModelProp) {
					String express = "${" + key.trim() + "}";
					// Wrapped by the five-argument parseValue in amountdateformat or
					// standardformat, depending on userFormat.
					Object val = parseValue(dynObj, scope, express, param, userFormat);
					logger.info(String.format("获取[%s]的解析结果为[%s]", express, val));
					// 如果是集合，去重并拼接
					if (val instanceof Collection) {
						// Keeps the first occurrence of each value and drops values whose string
						// form is empty. Example: [1, 1, "", 2] gives [1, 2], which prints as "[1,
						// 2]" and becomes "1, 2" after the bracket strip below.
						Collection<Object> distinctVal = new ArrayList<>();
						for (Object v : (Collection<?>) val) {
							if (!distinctVal.contains(v)) {
								if(WfUtils.isNotEmpty(v.toString())) {
									distinctVal.add(v);
								}
							}
						}
						val = distinctVal;
						if(((Collection<?>) val).isEmpty()) {
							val = "";
						}
					}
					// 多语
					else if (val instanceof OrmLocaleValue) {
						val = ((OrmLocaleValue) val).getItem(lang);
					}
					value = val == null ? "" : val.toString();
					// Removes only the outer brackets of a printed collection; a single "[" or "]"
					// is kept because the length must be above 1.
					if(value.length() > 1 && value.startsWith("[") && value.endsWith("]")){
						value = value.substring(1, value.length() - 1);
					}
				} else {
					Object propValue = null;
					if (dynObj != null) {
						propValue = dynObj.get(key);
					}

					// 金额、数量，统一格式化
					if (propValue instanceof BigDecimal||propValue instanceof Integer||propValue instanceof Long) {
						// Integer and Long values are returned unformatted unless userFormat is
						// set; BigDecimal is always formatted.
						propValue = numberOrCurrencyFormatIncludeEntryType(dynObj, key, propValue, userFormat);
					}
						// 日期格式化
						else if (propValue instanceof Date) {
							propValue = formatSubDate(propValue);
						}
						// 多语
						else if (propValue instanceof ILocaleString) {
							propValue = ((ILocaleString) propValue).get(lang);
						}
					value = String.valueOf(propValue == null ? "" : propValue);
				}
				// replace substitutes every occurrence of the same placeholder at once, so a
				// repeated key is harmless.
				subjectDef = subjectDef.replace("{" + key + "}", value);
			} catch (Exception e) {
				// A failing key is blanked instead of being left in the text, and the remaining
				// keys are still processed.
				subjectDef = subjectDef.replace("{" + key + "}", "");
				logger.info("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
			}
		}

		return subjectDef;
	}

	/**
	 * 数量及金额格式化
	 *
	 * @param dynObj
	 * @param key
	 * @param value
	 * @return
	 */
	public static Object numberOrCurrencyFormat(DynamicObject dynObj, String key, Object value) {
		// An AmountProp gets currency formatting; any other property found under key gets number
		// formatting. A missing property leaves value unchanged.
		DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
		if (properties != null && !properties.isEmpty()) {
			IDataEntityProperty property = properties.get(key);
			if (property != null) {
				if (property instanceof AmountProp) {
					value = currencyFormat(dynObj, key, value, property);
				} else {
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Number, null);
				}
			}
		}
		return value;
	}

	/**
	 * 金额格式化
	 *
	 * @param dynObj
	 * @param key
	 * @param value
	 * @param property
	 * @return
	 */
	private static Object currencyFormat(DynamicObject dynObj, String key, Object value, IDataEntityProperty property) {
		// A missing control property name or a missing currency still formats as currency, without
		// a currency object. On error, it falls back to two decimals.
		try {
			String propertyName = ((AmountProp) property).getControlPropName();
			if (!WfUtils.isEmpty(propertyName)) {
				DynamicObject currency = (DynamicObject) dynObj.get(propertyName);
				if (currency != null) {
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, currency);
				} else {
					value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
				}
			} else {
				value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
			}
		} catch (Exception e) {
			logger.info("currency format key[" + key + "] error:" + e.getMessage());
			return String.format("%.2f", value); // 异常，保留2位小数。
		}
		return value;
	}

	/**
	 * 数量、金额格式化,(考虑分录)
	 *
	 * @param dynObj
	 * @param key
	 * @param value
	 * @return
	 */
	public static Object numberOrCurrencyFormatIncludeEntryType(DynamicObject dynObj, String key, Object value, boolean userFormat) {
		// Without userFormat only BigDecimal gets past this return, which the BigDecimal casts in
		// the branches below depend on.
		if(!userFormat && (value instanceof Integer||value instanceof Long)){
			return value;
		}
		DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
		if (properties != null && !properties.isEmpty()) {
			IDataEntityProperty property = properties.get(key);
			if (property != null) {
				if (property instanceof AmountProp) {
					try {
						String proName = ((AmountProp) property).getControlPropName();
						DynamicObject currency = null;

						// 金额字段没有币别时，处理
						try {
							// Reading an absent property throws. For an entry row whose control
							// property is "currency", the currency is then read from the owning
							// bill.
							currency = (DynamicObject) dynObj.get(proName);
						} catch (Exception e) {
							if ("currency".equals(proName) && dynObj.getDataEntityType() instanceof EntryType) {
								dynObj = getBillEntityByEntry(dynObj);
								currency = (DynamicObject) dynObj.get(proName);
							}
						}

						if (currency != null) {
							// The scale comes from the currency's amount precision, or from its
							// price precision when the property is also a PriceProp.
							Integer scale = (Integer) currency.get("amtprecision");
							if (property instanceof PriceProp) {
								scale = (Integer) currency.get("priceprecision");
							}
							if(userFormat){
								value = numberOrCurrencyFormat(value, FormatTypes.Currency, currency, scale);
							}else{
								value = formatNumByScale((BigDecimal)value , scale);
							}
						} else {
							if(userFormat){
								// With no currency, the property's own scale is used instead.
								value = numberOrCurrencyFormat(value, FormatTypes.Currency, null, ((AmountProp) property).getScale());
							}else{
								value = formatNumByScale((BigDecimal)value , ((AmountProp) property).getScale());
							}
						}
					} catch (Exception e) {
						logger.info("currency format key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
						// Any failure in amount formatting returns the value unformatted, not
						// blank.
						return value;
					}
				} else if (property instanceof QtyProp){
					String proName = ((QtyProp) property).getControlPropName();
					// No try block guards this branch, so a missing unit throws up to
					// contentParser, which blanks the placeholder.
					DynamicObject measureunit = (DynamicObject) dynObj.get(proName);

					int scale = ((Integer) measureunit.get("precision")).intValue();
					if(userFormat){
						value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
					}else{
						value = formatNumByScale((BigDecimal)value , scale);
					}
				}else if (property instanceof DecimalProp) {
					// A decimal property is formatted with its scale; a property of another
					// type keeps its value.
					int scale = ((DecimalProp) property).getScale();
					if(userFormat){
						value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
					}else{
						value = formatNumByScale((BigDecimal)value , scale);
					}
				}
			}
		}
		return value;
	}

	/**
	 * 数量、金额格式化
	 *
	 * @param object
	 * @param type
	 * @param currency
	 * @return
	 */
	public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency, int scale) {
		// Builds the current user's format settings and applies the scale as the minimum number of
		// fraction digits. For currency without a currency object, no scale is applied. Returns
		// null for null input, or when no format exists for the type.
		if (object == null) {
			return null;
		}

		// 精度为10时按2位小数处理
		if(scale == 10){
			scale = 2;
		}
		// The FormatObject comes per user, and the setters below change it before the formatter is
		// created.
		FormatObject formatObject = FormatFactory.getFormat(WfUtils.getCurrentUser());
		if (FormatTypes.Number.equals(type)) {
			formatObject.getNumberFormat().setMinimumFractionDigits(scale);
		} else if (FormatTypes.Currency.equals(type) && currency != null) {
			String currencyNumber = (String) currency.get("number");
			if (WfUtils.isNotEmpty(currencyNumber)) {
				formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
			}
			String currencySymbols = (String) currency.get("sign");
			if (WfUtils.isNotEmpty(currencySymbols)) {
				formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
			}
			formatObject.getCurrencyFormat().setMinimumFractionDigits(scale);
		}
		Format format = FormatFactory.get(type).getFormat(formatObject);
		return format == null ? null : format.format(object);
	}

	/**
	 * 从明细集合逐级获取单据对象
	 *
	 * @param obj
	 * @return
	 */
	private static DynamicObject getBillEntityByEntry(DynamicObject obj) {
		// Climbs parent links from entry rows until a bill object is reached. An object of any
		// other type is returned as it is.
		if (obj.getDataEntityType() instanceof BillEntityType) {
			return obj;
		} else if (obj.getDataEntityType() instanceof EntryType) {
			return getBillEntityByEntry((DynamicObject) obj.getParent());
		} else {
			return obj;
		}
	}

	/**
	 * 解析分录表达式
	 *
	 * @param subjectDef
	 * @param dynObj
	 * @param scope
	 * @param param
	 * @return
	 */
	private static String parserEntryExpression(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
		// For each "@...@" block, it finds the deepest path shared by all "{...}" expressions that
		// resolves to a collection, then repeats the block once per row and joins the copies with
		// a full-width comma. A failure blanks the block.
		Pattern pattern = Pattern.compile("@(.+?)@");
		Matcher matcher = pattern.matcher(subjectDef);
		Pattern pattern1 = Pattern.compile("\\{(.+?)\\}");
		// The matcher keeps scanning the original text, while the replacements go into subjectDef.
		while (matcher.find()) {
			String entrySubject = matcher.group(1); // 匹配@@之间的内容
			try {
				List<String> entryExpressions = new ArrayList<>();
				Matcher matcher1 = pattern1.matcher(entrySubject);
				while (matcher1.find()) {
					entryExpressions.add(matcher1.group(1));// 获取分录对象表达式
				}

				// 截取公共表达式，去掉最细的一层
				String[] paths = entryExpressions.get(0).split("\\.");
				boolean findNotPath = true;
				int i = 1;
				String entryPath = "model";
				while (i < paths.length - 1 && findNotPath) {
					String path = entryPath + "." + paths[i] + ".";
					for (int j = 1; j < entryExpressions.size(); j++) {
						if (!entryExpressions.get(j).contains(path)) {
							findNotPath = false;
							break;
						}
					}
					if (findNotPath) {
						entryPath = path.substring(0, path.length() - 1);
						i++;
						// Goes one level deeper only while the current path is not yet a
						// collection. The last path part is never used as the entry path.
						findNotPath = !(parseValue(dynObj, scope, "${" + entryPath + "}", param) instanceof DynamicObjectCollection);
					}
				}

				// 解析分录
				String entryExpression = "${" + entryPath + "}";
				Object entryVal = parseValue(dynObj, scope, entryExpression, param);
				// 处理@@里面的内容
				String entrySubjectVal = entrySubject;
				// A null, non-collection or empty result keeps the block text without its "@"
				// markers. Its placeholders are then handled by the key loop in contentParser.
				if (entryVal instanceof DynamicObjectCollection) {
					if (!((DynamicObjectCollection) entryVal).isEmpty()) {
						DynamicObjectCollection entryObjs = (DynamicObjectCollection) entryVal;
						StringBuilder entrySubjectValSB = new StringBuilder();
						for (int k = 0; k < entryObjs.size(); k++) {
							String template = entrySubject;
							for (String expression : entryExpressions) {
								// Rewrites the entry prefix to "model" so each expression is
								// evaluated against one row. Example: "model.entryentity.qty"
								// becomes "${model.qty}" with the row as model.
								String newExpression = "${" + expression.replace(entryPath, "model") + "}";
								Object val = parseValue(entryObjs.get(k), scope, newExpression, param, userFormat);
								if(val instanceof BigDecimal){
									// BigDecimal results are printed with exactly two decimals,
									// whatever their scale.
									val = String.format("%.2f", (BigDecimal)val);
								}
								template = template.replace("{" + expression + "}", val == null ? "" : val.toString());
							}
							if (k == entryObjs.size() - 1) {
								entrySubjectValSB.append(template);
							} else {
								entrySubjectValSB.append(template).append("，");
							}
						}
						entrySubjectVal = entrySubjectValSB.toString();
					}
				}
				subjectDef = subjectDef.replace("@" + entrySubject + "@", entrySubjectVal);
			} catch (Exception e) {
				subjectDef = subjectDef.replace("@" + entrySubject + "@", "");
				logger.info("parserEntryExpression:" + WfUtils.getExceptionStacktrace(e));
			}
		}
		return subjectDef;
	}

	/**
	 * Event expressions pass through unwrapped. Other "${...}" forms get a formatting function
	 * wrapped around them, and text not in that form is evaluated unchanged.
	 */
	public static Object parseValue(DynamicObject dynObj, VariableScope scope, String express, Map<String, Object> param, boolean userFormat) {
		if (express.startsWith("${event.")) {
			return parseValue(dynObj, scope, express, param);
		}
		if(express.startsWith("${") && express.endsWith("}")){
			express = express.substring(2, express.length() - 1);
			if(userFormat){
				express = "${amountdateformat("+express+")}";//解析金额与日期格式
			}else{
				express = "${standardformat("+express+")}";//解析金额与日期格式
			}
		}
		return parseValue(dynObj, scope, express, param);
	}

	/**
	 * Sets model and the parameters only for the length of one evaluation.
	 */
	public static Object parseValue(DynamicObject dynObj, VariableScope scope, String express, Map<String, Object> param) {
		Expression expression = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(express);
		try {
			if (dynObj != null) {
				scope.setTransientVariable("model", dynObj);
			}
			if (param != null) {
				scope.setTransientVariables(param);
			}
			return expression.getValue(scope);
		} finally {
			// Removes "model" even when this call did not set it, and removes every parameter key,
			// so earlier transient values under those names are gone after the call.
			scope.removeTransientVariable("model");
			if (param != null) {
				for (Iterator<String> iter = param.keySet().iterator(); iter.hasNext();) {
					scope.removeTransientVariable(iter.next());
				}
			}
		}
	}

	/**
	 * 获取一条表达式的值
	 *
	 * @param express
	 * @return
	 */
	public static Object parseValue(String businessKey, String entityNumber, String express) {
		// Evaluates against a scope built from the business key and entity number, with no model
		// object and no formatting function.
		BusinessModelVariableScope scop = new BusinessModelVariableScope(businessKey, entityNumber);
		return parseValue(null, scop, express, null, false);
	}

	/**
	 * 格式化日期
	 *
	 * @param date
	 * @return
	 */
	public static Object formatSubDate(Object date) {

		// A new SimpleDateFormat for each call; the pattern keeps the date only and drops the
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	/**
	 * 根据精度格式化数字
	 *
	 * @param value
	 * @param scale
	 * @return
	 */
	private static Object formatNumByScale(BigDecimal value, int scale) {
		// 精度为10时按2位小数处理
		if(scale == 10){
			scale = 2;
		}
		// Builds a pattern such as "%.2f". Example: 3.14159 with scale 2 or 10 gives "3.14". The
		// decimal separator follows the default format locale.
		StringBuilder sb = new StringBuilder();
		sb.append("%.").append(scale).append("f");
		return String.format(sb.toString(), value);
	}

	/**
	 * 计算用户任务的显示值
	 *
	 * @param user
	 * @param execution
	 * @param lang
	 * @param displayInfo
	 * @return
	 */
	public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang, String displayInfo, String entityNumber ,String businessKey) {

		// The template comes from, in order, an explicit displayInfo, the configured display info
		// when the display setting is on, or the default template. Only the default turns on the
		// "|" trimming.
		String express = null;
		Boolean  isHandle = Boolean.FALSE;
		if (WfUtils.isNotEmpty(displayInfo)) {
			express = displayInfo;
		} else if (WfConfigurationUtil.isDisplaySetting() && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) { // 查询配置
			express = WfConfigurationUtil.getDisplayInfo();
		} else {
			express = DEFULTFORMAT;
			isHandle = Boolean.TRUE;
		}
		return parseParticipantDisplayValue(user, express, execution, lang,isHandle,entityNumber,businessKey);
	}

	/**
	 *
	 * @param user
	 * @param execution
	 * @param lang
	 * @param displayInfo
	 * @param isDisplaySetting 是否读取流程的显示配置
	 * @return
	 */
	public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang, String displayInfo, String entityNumber ,String businessKey,boolean isDisplaySetting) {

		// The same as the overload above, except that the caller decides whether the configured
		// display info may be used.
		String express = null;
		Boolean  isHandle = Boolean.FALSE;
		if (WfUtils.isNotEmpty(displayInfo)) {
			express = displayInfo;
		} else if (isDisplaySetting && WfUtils.isNotEmpty(WfConfigurationUtil.getDisplayInfo())) { // 查询配置
			express = WfConfigurationUtil.getDisplayInfo();
		} else {
			express = DEFULTFORMAT;
			isHandle = Boolean.TRUE;
		}
		return parseParticipantDisplayValue(user, express, execution, lang,isHandle,entityNumber,businessKey);
	}

	/**
	 * 解析用户任务的显示值
	 *
	 * @param user
	 * @param express
	 * @param execution
	 * @param lang
	 * @return
	 */
	public static Object parseParticipantDisplayValue(DynamicObject user, String express, VariableScope execution, String lang,Boolean isHandle,String entityNumber,String businessKey) {

	    // A missing template falls back to the default but keeps the isHandle value passed in.
	    if(WfUtils.isEmpty(express)) {
	    	express = DEFULTFORMAT;
	    }
		if (lang == null) { //多语翻译，如果没定义语言项，按当前环境语言项
			lang = RequestContext.get().getLang().toString();
		}
		List<String> keys = getKeywords(express);
		for (String key : keys) {
			if (key == null) {
				continue;
			}
			try {
				String value = "";
				// Any key containing "mc" is evaluated as "${model.key}" with the user as model
				// and without user formatting.
				boolean isModelProp = key.contains("mc");
				if (isModelProp) {
					String expressKey = "${model." + key.trim() + "}";
					Object val = parseValue(user, execution, expressKey, null,false);
					value = val == null ? "" : val.toString();
				} else {
					String expressOfBill =null;
					Long userId = (Long) user.getLong("id");
					if ("name".equals(key)) {
						// Falls back to the locale value when the requested language has no name.
						ILocaleString userNameIloc = WfUtils.findUserName(userId);
						String userName = userNameIloc.get(lang);
						if(WfUtils.isEmpty(userName)){
							userName = userNameIloc.getLocaleValue();
						}
						expressOfBill =  userName;
					} else if ("nameWithoutNumber".equals(key)) {
						if(user != null && user.getString("name")!= null){
							expressOfBill = user.getString("name");
						}
					}else if ("position".equals(key)) {
					    expressOfBill =  getPostion(userId,lang,entityNumber,businessKey);
                    }else if("dpt".equals(key)){
                        long mainOrgId = UserServiceHelper.getUserMainOrgId(userId);
                        QFilter qFilter = new QFilter("id","=",mainOrgId);
                        QFilter[] filters = {qFilter};
                        // A missing organisation makes getString throw; the catch below then
                        // blanks the key.
                        DynamicObject mainOrg = QueryServiceHelper.queryOne("bos_org","name",filters);
                        expressOfBill = mainOrg.getString("name");
                    }else{
						// Any other key is read directly as a string property of the user object.
						expressOfBill =  user.getString(key);
					}
					value = String.valueOf(expressOfBill == null ? "" : expressOfBill);
				}
				express = express.replace("{" + key + "}", value);
			} catch (Exception e) {
				express = express.replace("{" + key + "}", "");
				logger.error("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
			}
		}
		if (isHandle && WfUtils.isNotEmpty(express)) {
			// String.split drops trailing empty parts. Example: "Alice|" gives ["Alice"], so
			// "Alice"; "|Manager" gives ["","Manager"], so "Manager"; "|" alone gives an empty
			// array, so null.
			String[] expressArray = express.split("\\|");
			if(expressArray != null && expressArray.length < 1){
				express = null;
			}else if (expressArray != null && expressArray.length == 1){
				express = expressArray[0];
			}else if(expressArray != null && expressArray.length > 1) {
				express = WfUtils.isEmpty(expressArray[0]) ? expressArray[1] : expressArray[0] + "|" + expressArray[1];
			}
		}
		return express;
	}

	/**
	 * 判断表达式字段是否要从流程参数上下文中获取值
	 *
	 * @param entityNumber 实体编号
	 * @param pk           单据pk
	 * @param ctx          流程参数上下文
	 * @return
	 */
	public static boolean fromContext(String entityNumber, String pk, CommandContext ctx) {
		// True when the context holds a parsed object of the same entity (case-insensitive) and
		// its key equals pk. It is also true when that key is empty, is the string "0", or is
		// neither a Long nor a String.
		if (ctx != null && ctx.getParsedBusinessObject() != null && ctx.getParsedBusinessObject().getDataEntityType() != null) {
			if (ctx.getParsedBusinessObject().getDataEntityType().getName().equalsIgnoreCase(entityNumber)) { // 实体名称相同
				Object tPk = ctx.getParsedBusinessObject().getPkValue();
				if (tPk instanceof Long) {
					return WfUtils.isEmpty((Long) tPk) || tPk.toString().equals(pk);
				} else if (tPk instanceof String) {
					return WfUtils.isEmpty((String) tPk) || "0".equals(tPk)|| tPk.toString().equals(pk);
				} else { // 如果主键不是数字也不是字符串，则默认从上下文取值
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * expressOfBill starts null, so the position lookup below always runs.
	 */
	private static String getPostion(Long userId, String lang,String entityNumber,String businessKey) {
		String expressOfBill=null;
        CommandContext commandContext = Context.getCommandContext();
		//得到哪个用户的主表职位
		if(WfUtils.isEmpty(expressOfBill)){
			logger.info("expressOfBill为空，走职位解析,expressOfBill:"+expressOfBill);
			expressOfBill = getUserPresentJob(userId, entityNumber,commandContext,businessKey,lang);
		}
		return expressOfBill;
	}
    /**
     * Tries the position cached for the user in the command context, then the
     * reference-organisation rule, and finally the user's main job when both give nothing.
     */
    protected static String getUserPresentJob(Long userId, String entityNumber,CommandContext commandContext,String businessKey,String lang) {
        String position = null;
//		1、从commandcontext中取缓存取，如果有，直接赋值
        if (commandContext != null) {
            ParticipantPositionEntity positionEntity = commandContext.getUserPosoitionCache(userId);
            if (positionEntity != null) {
                position = WfUtils.isEmpty(positionEntity.getUserPosition()) ? null : positionEntity.getUserPosition().getLocaleValue();
                logger.info("positionEntity不为空，从commandContext中取算好的职位,positionEntity:" + positionEntity + "    position:" + position);
            }
        }
        if (WfUtils.isNotEmpty(position)) {
            logger.info("这里是从commandContext中取到值了，诶，我返回了");
            return position;
        }
        logger.info("这从commandContext中取不到了，要根据单据流程属性解析");
//2、如果步骤1无法获取，则要根据单据流程属性解析
        position = getPositionByBillSubject(entityNumber, businessKey, userId, lang);
        return WfUtils.isEmpty(position) ? WfUtils.getUserMainJob(userId, lang) : position;

    }

    /**
     * Only users with two or more posts reach the organisation matching; zero or one post returns
     * at once. Example: posts in departments 10 (level 2), 20 (level 3) and 30, with 30 outside
     * the reference tree, leave 10 and 20; getOrgIdList keeps 10, and its position is returned.
     */
    protected static String getPositionByBillSubject(String entityNumber, String businessKey, Long userId, String lang) {
        //		参照组织计算
        List<Long> userDptIds = new ArrayList<>();
        Map<Long, Map<String, Object>> dptIdAndValueMap = new HashMap<>();
        String position = getUserPositionInfo(userId, userDptIds, dptIdAndValueMap, lang);

        if (userDptIds.isEmpty()) {
            logger.info("收集user的职位信息，职位信息为空或者只有一个，返回空计算主职，或者就是这个唯一的值");
            return position;
        }
        List<Long> referOrgAllSubordinateOrgs = getReferOrgAllSubordinateOrgs(entityNumber, businessKey);
        if (referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()) {
            logger.info("参照组织及子组织为空，直接返回，按照主职计算,参照组织计算出来的值为：" + referOrgAllSubordinateOrgs);
            // With no reference organisations, null is returned, so the caller falls back to the
            // main job.
            return null;
        }
        //参照组织识别
        //2、对人员任职部门和参照组织做对比，去掉不对应的人员任职部门，将剩余的契合部门值按照排级大小排布，进入步骤3
        for (Iterator userDptIdIter = userDptIds.iterator(); userDptIdIter.hasNext(); ) {
            Long userDptId = (Long) userDptIdIter.next();
            if (!referOrgAllSubordinateOrgs.contains(userDptId)) {
                logger.info("剔除掉和参照组织无关的人员任职部门" + userDptId);
                userDptIdIter.remove();
            }
        }
        logger.info("剩余的人员任职组织为：" + userDptIds);
        // When no departments remain, or several share the lowest level, position stays null.
        if (userDptIds.size() == 1) {
//            根据删除后的职位id，获取职位为：
            position = ((ILocaleString) dptIdAndValueMap.get(userDptIds.get(0)).get(POSITION)).getItem(lang);
            logger.info("剔除掉和参照组织无关的人员任职部门后只剩下一个，这个职位为：" + position);
        } else if (userDptIds.size() > 1) {
            //            3、根据删除后的多个部门iD，按照level查询，只剩一个时取其职位
            List<Long> orgIdList = getOrgIdList(userDptIds);
            if (orgIdList.size() == 1) {
                position = ((ILocaleString) dptIdAndValueMap.get(orgIdList.get(0)).get(POSITION)).getItem(lang);
                logger.info("排查后发现只有一个，返回这个结果：" + position);
            }

        }
        logger.info("最终找到的职位值为：" + position);
        return position;
    }



    /**
     * Rows come sorted by ascending level under view 1, and every organisation at the first row's
     * level is kept. The scan stops at the first deeper level, and no rows give an empty list.
     */
    public static List<Long> getOrgIdList(List<Long> userDptIds) {
        logger.info("剔除掉和参照组织无关的人员任职部门后剩下多个，需要计算，部门值为：" + userDptIds);
        QFilter filter1 = new QFilter("org", "in", userDptIds);
        QFilter filter2 = new QFilter("view", "=", 1L);
        QFilter[] filters = {filter1, filter2};
        DynamicObject[] structureArray = BusinessDataServiceHelper.load("bos_adminorg_structure", "org,level,longnumber", filters, "level ASC");
        if (structureArray == null || structureArray.length < 1) {
            logger.info("根据剔除后的多个部门iD，按照level倒叙查，查出来为空,返回position值为：空");
            return new ArrayList<>();
        }
//        存数据
        List<Long> orgIdList = new ArrayList<>();
        int level = 0;
        //收集level最小的组织
        for (DynamicObject structureDynamicObject : structureArray) {
            int orgLevel = structureDynamicObject.getInt("level");
            Long orgId = structureDynamicObject.getLong("org.id");
            if (level == 0) {
//          第一次进来
                logger.info("第一次进入查找，组织id为" + orgId);
                level = orgLevel;
                orgIdList.add(orgId);
            } else {
                if (level == orgLevel) {
                    logger.info("有相等的情况");
                    orgIdList.add(orgId);

                } else if (level < orgLevel) {
                    logger.info("找到下一级了，可以跳出了");
//找到下一级，直接跳出循环
                    break;
                }
            }
        }
        return orgIdList;
    }

    /**
     * Reads the bill's reference-organisation field through getFieldValue, accepting a Long or a
     * List. Then it asks for every subordinate organisation of those ids, with the roots included
     * when the flag is true.
     */
    public static List<Long> getReferOrgAllSubordinateOrgs(String entityNumber, String businessKey) {
        //获取单据流程属性
        CommandContext commandContext = Context.getCommandContext();

        BillSubjectModelEntity billSubjectByEntity = (new FindBillSubjectByEntityNumberCmd(entityNumber)).execute(commandContext);
        Object referOrganizationValue = null;
        if (billSubjectByEntity != null) {
//			参照组织字段
            String referOrganization = billSubjectByEntity.getReferOrganization();
            referOrganizationValue = getFieldValue(entityNumber, businessKey, referOrganization);

            logger.info(String.format("单据流程属性中的参照组织不是空，拿到那个值,参照组织字段值为：%s；真实值为:%s", billSubjectByEntity, referOrganizationValue));
        }

        //取参照组织id
        //参照组织为空不计算
        List<Long> orgIds = new ArrayList<>();
        if (null != referOrganizationValue) {
            logger.info("计算出来的单据流程属性中的参照组织不是空,参照组织值为：" + referOrganizationValue);
            if (referOrganizationValue instanceof Long) {
                Long person = (Long) referOrganizationValue;
                if (WfUtils.isNotEmpty(person)) {
                    orgIds.add(person);
                }
                logger.info(String.format("组织属于long,计算出来的参照组织为%s", orgIds));

            } else if (referOrganizationValue instanceof List) {
                orgIds.addAll(((List<Long>) referOrganizationValue));
                logger.info(String.format("组织属于list,计算出来的参照组织为%s", orgIds));

            }
        }

        return OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
    }

    /**
     * Returns the single post's position text when the user has exactly one post, and null
     * otherwise. With two or more posts, it fills userDptIds in row order and maps each department
     * id to its row; a repeated department keeps the last row in the map.
     */
    public static String getUserPositionInfo(Long userId, List<Long> userDptIds, Map<Long, Map<String, Object>> dptIdAndValueMap, String lang) {
        //        取任职部门
        String position = null;
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, null, new String[]{POSITION, "dpt"});
        List<Object> entryentity = userInfoList != null && !userInfoList.isEmpty() ? (List<Object>) userInfoList.get(0).get("entryentity") : null;
        //職位數量
        if (entryentity == null || entryentity.isEmpty()) {
            logger.info("收集user职位信息时，发现职位没有，返回个null");
            return position;
        }
        if (entryentity.size() == 1) {
            // Entry rows are read as Maps, and the position value is cast to ILocaleString before
            // it is translated.
            ILocaleString positionILocaleString = (ILocaleString) ((Map<?, ?>) entryentity.get(0)).get(POSITION);
            position = positionILocaleString.getItem(lang);
            logger.info("收集user职位信息时，发现职位只有一个，返回这一个值,position值为：" + position);
            return position;
        }
//			取组织的值
        List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userInfoList.get(0).get("entryentity");
        for (Map<String, Object> entryentityRow : entryentityRows) {
            DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get("dpt");
            Long userDptId = dptDynamicObject.getLong("id");
            userDptIds.add(userDptId);
            dptIdAndValueMap.put(userDptId, entryentityRow);
        }
        logger.info(String.format("userDptIds为：%s，dptIdAndValueMap值为：%s。职位收集好，返回position为null", userDptIds.toString(), dptIdAndValueMap));
        return position;
    }

}
