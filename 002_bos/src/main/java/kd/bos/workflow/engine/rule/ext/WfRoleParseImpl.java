/*
 * Maps the user ids in a workflow condition parameter to workflow role ids through
 * OrgRelationUtil.getWfRoleIdByUid and returns them as a single string. A single Long, a
 * DynamicObject or a string without commas returns that one lookup unchanged. Collections, lists
 * and comma-separated strings join every non-empty lookup with commas. The result stays null for a
 * null parameter, an empty string, an empty list, or when no lookup returns anything; an
 * unsupported type or an unparsable string raises a conditionParseError KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class WfRoleParseImpl implements IExtExpressionParse{
    @Override
    public Object parseExpression(AgentExecution execution, Object param){
        Object result = null;
        if(param == null) return result;
        if( param instanceof Long){
            Long uid = (Long) param;
            result = OrgRelationUtil.getWfRoleIdByUid(uid);
        }else if( param instanceof DynamicObject){
            DynamicObject dynObj = (DynamicObject) param;
            // The id is passed to the lookup without an emptiness check.
            Long uid = dynObj.getLong("id");
            result = OrgRelationUtil.getWfRoleIdByUid(uid);
        }else if( param instanceof DynamicObjectCollection){
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<users.size(); i++){
                String roleIds = OrgRelationUtil.getWfRoleIdByUid(users.get(i).getLong("id"));
                // Each non-empty result is prefixed with a comma and the first character is
                // dropped afterwards: results "1" and "2,3" build ",1,2,3", which becomes "1,2,3".
                // The length check leaves result null when nothing was appended.
                if(WfUtils.isNotEmpty(roleIds)) sb.append(',').append(roleIds);
            }
            if(sb.length() > 1) result = sb.substring(1);
        }else if( param instanceof String){
            if(WfUtils.isNotEmptyString(param)){
                try{
                    String paramStr = param.toString();
                    if(paramStr.contains(",")){
                        String[] uidArr = paramStr.split(",");
                        for(int i=0; i<uidArr.length; i++){
                            if(WfUtils.isNotEmpty(uidArr[i])) {
                                String t = OrgRelationUtil.getWfRoleIdByUid(Long.valueOf(uidArr[i]));
                                if(WfUtils.isNotEmpty(t)){
                                    // result starts null, so the first non-empty lookup is
                                    // assigned and each later one is appended after a comma; empty
                                    // pieces such as the middle of "7,,8" are skipped.
                                    if(WfUtils.isNotEmptyString(result)){
                                        result = result + "," + t;
                                    }else{
                                        result = t;
                                    }
                                }
                            }
                        }
                    }else{
                        Long uid = Long.valueOf(paramStr);
                        result = OrgRelationUtil.getWfRoleIdByUid(uid);
                    }
                }catch (Exception e){
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResManager.loadKDString("属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:",
                            "WfRoleParseImpl_1", "bos-wf-engine", new Object[0])).append(param);
                    throw new KDException(WFErrorCode.conditionParseError(), new
                            Object[]{sb});
                }
            }
        }else if( param instanceof List){
            // An empty list returns null, while a list whose first element is neither type leaves
            // result null.
            if(((List) param).isEmpty()) return null;
            if(((List) param).get(0) instanceof DynamicObject){
                StringBuilder sb = new StringBuilder();
                for(DynamicObject d : (List<DynamicObject>)param){
                    String roleIds = OrgRelationUtil.getWfRoleIdByUid(d.getLong("id"));
                    if(WfUtils.isNotEmpty(roleIds)) sb.append(',').append(roleIds);
                }
                if(sb.length() > 1) result = sb.substring(1);
            }else if(((List) param).get(0) instanceof DynamicObjectCollection){
                StringBuilder sb = new StringBuilder();
                for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject i : collection) {
                        String roleIds = OrgRelationUtil.getWfRoleIdByUid(i.getLong("id"));
                        if(WfUtils.isNotEmpty(roleIds)) sb.append(',').append(roleIds);
                    }
                }
                if(sb.length() > 1) result = sb.substring(1);
            }
        }else{
            throw new KDException(WFErrorCode.conditionParseError(),
                    new Object[]{ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查",
                            "WfRoleParseImpl_2", "bos-wf-engine", new Object[0])});
        }
        return result;
    }
}
