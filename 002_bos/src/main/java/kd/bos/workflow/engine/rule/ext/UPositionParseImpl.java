/*
 * Turns user references in a workflow condition into the strings UserServiceHelper.getUserMainJob
 * returns for each user. Single ids and user objects return the helper's result directly.
 * Collections, lists and comma-separated id strings join the non-empty per-user results with
 * commas. Null returns null, and a parameter of any other class raises a condition-parse
 * KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**属于岗位解析*/
public class UPositionParseImpl implements IExtExpressionParse{

	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		if(param == null) return null;
		if(param instanceof Long){
			Long uid = (Long)param;
			result = UserServiceHelper.getUserMainJob(uid);
		}
		else if (param instanceof DynamicObject) {	
			DynamicObject dynObj = (DynamicObject)param;
			Long uid = (Long)dynObj.getLong("id");
			result = UserServiceHelper.getUserMainJob(uid);
		}
		else if(param instanceof DynamicObjectCollection){
			DynamicObjectCollection users = (DynamicObjectCollection)param;
			// Every result gets a leading comma, and the first character is cut at the end. A
			// length of one or less means nothing was added, so result stays null.
			StringBuilder sb =new StringBuilder();
			for(int i =0 ;i < users.size();i++){
				String roleIds = UserServiceHelper.getUserMainJob(users.get(i).getLong("id"));
				if(WfUtils.isNotEmpty(roleIds))
					sb.append(',').append(roleIds);
			}
			if(sb.length() > 1){
				result = sb.substring(1);
			}
		}else if(param instanceof String){
			if(WfUtils.isNotEmptyString(param)){
				// Any exception in this block becomes a KDException whose message ends with the
				// raw parameter, whether it is a bad id or a failing lookup. A string rejected by
				// WfUtils.isNotEmptyString returns null.
				try{
					if(param.toString().contains(",")){
						String[] uidArr = param.toString().split(",");
						for(int i =0 ;i < uidArr.length;i++){
							if(WfUtils.isNotEmpty(uidArr[i])){
								String t = UserServiceHelper.getUserMainJob(Long.parseLong(uidArr[i]));
								// The first result accepted by WfUtils.isNotEmpty starts result,
								// and later accepted ones are appended after a comma. Rejected
								// results add nothing.
								if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t))
									result =  result + "," + t;
								else if(WfUtils.isNotEmpty(t))
									result = t;
							}
						}
					}else{
						Long uid = Long.parseLong(param.toString());
						result = UserServiceHelper.getUserMainJob(uid);
					}
				}catch (Exception e) {
					throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:", "UPositionParseImpl_1", "bos-wf-engine", new Object[0])+param.toString()});
				}
			}
		}
		else if(param instanceof List){
			if(((List<?>)param).isEmpty())
				return null;
			// Only the first element picks the branch. A list of any other element type returns
			// null.
			if(((List<?>)param).get(0) instanceof DynamicObject){
				StringBuilder sb =new StringBuilder();
				for(DynamicObject d: (List<DynamicObject>)param){
					String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
					if(WfUtils.isNotEmpty(roleIds))
						sb.append(',').append(roleIds);
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}else if(((List<?>)param).get(0) instanceof DynamicObjectCollection){
				StringBuilder sb =new StringBuilder();
				for(DynamicObjectCollection collection: (List<DynamicObjectCollection>)param){
					for(DynamicObject d:collection){
						String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
						if(WfUtils.isNotEmpty(roleIds))
							sb.append(',').append(roleIds);
					}
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}
		}else
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查", "UPositionParseImpl_2", "bos-wf-engine", new Object[0])});
		return result;
	}
}
