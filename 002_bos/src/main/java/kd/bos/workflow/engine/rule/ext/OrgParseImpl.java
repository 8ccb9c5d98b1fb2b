/*
 * Turns a user reference from a workflow condition into a comma-separated string of organization
 * ids tied to that user's main job. parseExpression accepts a user id, a user object, a collection
 * or list of users, or a string of comma-separated ids. It sends each user id through
 * getOrgIdsByUid and joins the non-empty results. A parameter that is none of these classes,
 * including null, raises a condition-parse KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.org.model.OrgQueryType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class OrgParseImpl implements IExtExpressionParse{

	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		if(param instanceof Long){
			Long uid = (Long)param;
			result = getOrgIdsByUid(uid);
		}
		else if (param instanceof DynamicObject) {
			DynamicObject dynObj = (DynamicObject)param;
			Long uid = (Long)dynObj.getLong("id");
			result = getOrgIdsByUid(uid);
		}
		else if(param instanceof DynamicObjectCollection){
			DynamicObjectCollection users = (DynamicObjectCollection)param;
			// Each non-empty result is prefixed with a comma, and the first character is cut
			// afterwards. A length above one means at least one result was added; otherwise result
			// stays null. Ids are not deduplicated, so users yielding "7,12" and "12,30" give
			// "7,12,12,30".
			StringBuilder sb =new StringBuilder();
			for(int i =0 ;i < users.size();i++){
				String orgIds = getOrgIdsByUid(users.get(i).getLong("id"));
				if(WfUtils.isNotEmpty(orgIds))
					sb.append(",").append(orgIds);
			}
			if(sb.length() > 1){
				result = sb.substring(1);
			}
		}else if(param instanceof String){
			if(WfUtils.isNotEmptyString(param)){
				// The catch turns any exception in this block into the same KDException, whether
				// it is a bad number such as "12a" or a failure in the lookup. A string rejected
				// by WfUtils.isNotEmptyString skips the block and returns null.
				try{
					if(param.toString().contains(",")){
						String[] uidArr = param.toString().split(",");
						for(int i =0 ;i < uidArr.length;i++){
							// Pieces rejected by WfUtils.isNotEmpty are skipped, and a user with
							// no organizations adds nothing to result.
							if(WfUtils.isNotEmpty(uidArr[i])){
								String t = getOrgIdsByUid(Long.parseLong(uidArr[i]));
								if(WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t))
									result =  result + "," + t;
								else if(WfUtils.isNotEmpty(t))
									result = t;
							}
						}
					}else{
						Long uid = Long.parseLong(param.toString());
						result = getOrgIdsByUid(uid);
					}
				}catch (Exception e) {
					throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于组织条件解析错误，传入用户id不能转化为正确的Long类型，请检查", "OrgParseImpl_1", "bos-wf-engine", new Object[0])});
				}
			}
		}
		else if(param instanceof List){
			if(((List<?>)param).isEmpty())
				return null;
			// Only the first element decides the branch. A list whose first element is neither a
			// DynamicObject nor a DynamicObjectCollection returns null.
			if(((List<?>)param).get(0) instanceof DynamicObject){
				StringBuilder sb =new StringBuilder();
				for(DynamicObject d: (List<DynamicObject>)param){
					String orgIds = getOrgIdsByUid(d.getLong("id"));
					if(WfUtils.isNotEmpty(orgIds))
						sb.append(",").append(orgIds);
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}else if(((List<?>)param).get(0) instanceof DynamicObjectCollection){
				StringBuilder sb =new StringBuilder();
				for(DynamicObjectCollection collection: (List<DynamicObjectCollection>)param){
					for(DynamicObject i : collection){
						String orgIds = getOrgIdsByUid(i.getLong("id"));
						if(WfUtils.isNotEmpty(orgIds))
							sb.append(",").append(orgIds);
					}
				}
				if(sb.length() > 1){
					result = sb.substring(1);
				}
			}
		}else
			throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查", "OrgParseImpl_2", "bos-wf-engine", new Object[0])});
		return result;
	}

	/**
	 * Passes 0 as the org id and SUPERIOR_OF_USER_MAIN_JOB to OrgUnitServiceHelper.getOrg, then
	 * sorts the ids it finds in resultList in ascending order and joins them. For example, [30, 7,
	 * 12] becomes "7,12,30".
	 */
	private String getOrgIdsByUid(Long uid) {
		String orgIds = null;
		List<Long> resultList = new ArrayList<Long>();
		Long orgId = 0L;
		OrgUnitServiceHelper.getOrg(orgId, uid, OrgQueryType.SUPERIOR_OF_USER_MAIN_JOB, resultList);
		resultList.sort(new Comparator<Long>(){
			@Override
			public int compare(Long o1, Long o2) {
				return Long.compare(o1, o2);
			}
		});
		StringBuilder sb = new StringBuilder();
		for(Long i : resultList){
			sb.append(i).append(',');
		}
		// The trailing comma added after the last id is dropped here. An empty list leaves orgIds
		// null.
		if(sb.length() > 0){
			orgIds = sb.substring(0, sb.length()-1);
		}
		return orgIds;
	}
}
