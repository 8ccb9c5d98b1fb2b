/*
 * Turns user references in a workflow expression into display names. parseExpression accepts a
 * user id, a user object, a collection or list of user objects, or a string of comma-separated
 * ids. Object inputs use their own name field and fall back to getUserName, which looks the user
 * up by id. Multiple names are joined with commas. An unsupported parameter class, or an id string
 * that fails to parse, raises a condition-parse KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.exception.WFErrorCode;

/**用户名称解析*/
public class ProcUserNameParseImpl implements IExtExpressionParse{

	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		// Null returns null here, before any type check.
		if(param == null) return null;
		if(param instanceof Long){
			Long uid = (Long)param;
			result = getUserName(uid);
		}
		else if (param instanceof DynamicObject) {	
			DynamicObject dynObj = (DynamicObject)param;
			Long uid = (Long)dynObj.getLong("id");
			// The stored name is returned as it is, without the getLocaleValue conversion that the
			// collection branches apply. Only a missing name triggers the lookup.
			result = dynObj.get("name");
			if(result == null){
				result = getUserName(uid);
			}
		}
		else if(param instanceof DynamicObjectCollection){
			DynamicObjectCollection users = (DynamicObjectCollection)param;
			// getUserName returns "" rather than null for an unknown user, so that entry still
			// adds a comma. Users "Ann" then unknown build ",Ann," and give "Ann,", while a lone
			// unknown user builds "," and leaves result null.
			StringBuilder sb =new StringBuilder();
			for(int i =0 ;i < users.size();i++){
				Object tmp = users.get(i).get("name");
				if(tmp == null){
					tmp = getUserName(users.get(i).getLong("id"));
				}
				if(tmp != null){
					if(tmp instanceof ILocaleString)
						tmp = ((ILocaleString)tmp).getLocaleValue();
					sb.append(',').append(tmp);
				}
			}
			if(sb.length() > 1){
				result = sb.substring(1);
			}
		}else if(param instanceof String){
			if(WfUtils.isNotEmptyString(param)){
				try{
					String paramStr = param.toString();
					if(paramStr.contains(",")){
						String[] uidArr = paramStr.split(",");
						for(int i =0 ;i < uidArr.length;i++){
							if(WfUtils.isNotEmpty(uidArr[i])){
								String t = getUserName(Long.valueOf(uidArr[i]));
								// Once result holds text, names rejected by WfUtils.isNotEmpty are
								// dropped. While result is still empty it takes t, even "", so an
								// unknown user followed by "Bo" gives "Bo".
								if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t))
									result =  result + "," + t;
								else if(!WfUtils.isNotEmptyString(result))
									result = t;
							}
						}
					}else{
						Long uid = Long.valueOf(paramStr);
						result = getUserName(uid);
					}
				}catch (Exception e) {
					// The message includes the raw parameter. Any exception in the try ends up
					// here, including a bad id such as "x1".
					throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(ResManager.loadKDString("解析ProcUserNameParseImpl出错，参数[%s]!", "ProcUserNameParseImpl_1", "bos-wf-engine", new Object[0]), param)});
				}
			}
		}
		else if(param instanceof List){
			if(((List<?>)param).isEmpty())
				return null;
			// Only the first element picks the branch. Lists of any other element type return
			// null.
			if(((List<?>)param).get(0) instanceof DynamicObject){
				StringBuilder sb =new StringBuilder();
				for(DynamicObject d: (List<DynamicObject>)param){
					Object tmp = d.get("name");
					if(tmp == null){
						tmp = getUserName(d.getLong("id"));
					}
					if(tmp != null){
						if(tmp instanceof ILocaleString)
							tmp = ((ILocaleString)tmp).getLocaleValue();
						sb.append(',').append(tmp);
					}
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}else if(((List<?>)param).get(0) instanceof DynamicObjectCollection){
				StringBuilder sb =new StringBuilder();
				for(DynamicObjectCollection collection: (List<DynamicObjectCollection>)param){
					for(DynamicObject d:collection){
						Object tmp = d.get("name");
						if(tmp == null){
							tmp = getUserName(d.getLong("id"));
						}
						if(tmp != null){
							if(tmp instanceof ILocaleString)
								tmp = ((ILocaleString)tmp).getLocaleValue();
							sb.append(',').append(tmp);
						}
					}
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}
		}else
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{String.format(ResManager.loadKDString("解析ProcUserNameParseImpl出错，参数[%s]!", "ProcUserNameParseImpl_1", "bos-wf-engine", new Object[0]), param)});
		return result;
	}
	
	/**
	 * Returns the locale value of the user's name, or "" when the user or the name is missing, so
	 * callers never get null from here.
	 */
	private String getUserName(Long userId){
		User user = WfUtils.findUserById(userId);
		if(user != null){
			ILocaleString name = user.getName();
			return name != null ? name.getLocaleValue() : "";
		}else
			return "";
	}

}
