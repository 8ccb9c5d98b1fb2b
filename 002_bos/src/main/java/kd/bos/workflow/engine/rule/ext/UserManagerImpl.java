/*
 * Turns a workflow condition parameter holding user ids into a comma-joined string of the ids that
 * UserServiceHelper.getPerson returns with PersonQueryType.MANAGER_OF_SUPERIOR for each user.
 * parseExpression first normalises every accepted shape into one list of Long ids: Long,
 * DynamicObject, DynamicObjectCollection, comma-separated String, and a List whose first element
 * is a DynamicObject or a DynamicObjectCollection. It then calls getManager for each id and joins
 * all results with WfUtils.listToString. An unsupported parameter type, or a string that cannot be
 * parsed, raises a KDException carrying WFErrorCode.conditionParseError.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

public class UserManagerImpl implements IExtExpressionParse{
    protected Log log = LogFactory.getLog(getClass());
    @Override
    public Object parseExpression(AgentExecution execution, Object param){
        // A null parameter returns null, but an empty List returns an empty string further down.
        if(param == null) return null;
        List<Long> userId = new ArrayList<>();
        if( param instanceof Long){
            userId.add((Long) param);
        }else if( param instanceof DynamicObject){
            DynamicObject dynObj = (DynamicObject) param;
            Long val = dynObj.getLong("id");
            // An entity without an id is only logged, so the id list stays empty and no manager
            // lookup happens.
            if(WfUtils.isNotEmpty(val)){
                userId.add(val);
            }else{
                log.info("no userId in dynamicObject");
            }
        }else if( param instanceof DynamicObjectCollection){
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            for(int i=0; i<users.size(); i++){
                Long tmp = users.get(i).getLong("id");
                if(WfUtils.isNotEmpty(tmp)) userId.add(tmp);
            }
        }else if( param instanceof String){
            // An empty string skips parsing, leaving the id list empty.
            if(WfUtils.isNotEmptyString(param)){
                try{
                    String paramStr = param.toString();
                    // For example, "101,,102" splits into "101", "" and "102"; the empty piece is
                    // skipped, giving ids 101 and 102. A piece such as "a" or " 102" makes
                    // Long.valueOf throw, which is caught below.
                    if(paramStr.contains(",")){
                        //如果是多个值 则分别进行解析
                        String[] uidArr = paramStr.split(",");
                        for(int i=0; i<uidArr.length; i++){
                            if(WfUtils.isNotEmpty(uidArr[i])) userId.add(Long.valueOf(uidArr[i]));
                        }
                    }else{
                        Long uid = Long.valueOf(paramStr);
                        userId.add(uid);
                    }
                }catch (Exception e){
                    StringBuilder s = new StringBuilder();
                    s.append(ResManager.loadKDString("属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:",
                            "UserManagerImpl_1", "bos-wf-engine", new Object[0])).append(param);
                    throw new KDException(WFErrorCode.conditionParseError(),
                            new Object[]{s});
                }
            }
        }else if( param instanceof List){
            if(((List) param).size() == 0) return "";
            // Only the first element's type picks the branch; a list of any other element type
            // adds no ids.
            if(((List) param).get(0) instanceof DynamicObject){
                for(DynamicObject d : (List<DynamicObject>)param){
                    Long tmp = d.getLong("id");
                    if(WfUtils.isNotEmpty(tmp)) userId.add(tmp);
                }
            }else if(((List) param).get(0) instanceof DynamicObjectCollection){
                for(DynamicObjectCollection collection : (List<DynamicObjectCollection>)param){
                    for(DynamicObject d : collection) {
                        Long tmp = d.getLong("id");
                        if(WfUtils.isNotEmpty(tmp)) userId.add(tmp);
                    }
                }
            }
        }else{
            throw new KDException(WFErrorCode.conditionParseError(),
                    new Object[]{ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查",
                            "UserManagerImpl_2", "bos-wf-engine", new Object[0])});
        }
        List<Long> ret = new ArrayList<>();
        // Managers are appended in input order and duplicates are kept, so two users sharing a
        // manager yield that manager's id twice.
        if(userId.size() > 0){
            for(Long id : userId){
                List<Long> userIds = getManager(id);
                if(userIds.size() > 0) ret.addAll(userIds);
            }
        }
        String o = WfUtils.listToString(ret, ",");
        log.info(String.format("lastResult:[%s]",  o));
        return o;
    }

    /**
     * The string that getPerson returns is only logged; the manager ids are read back from the
     * list passed as its last argument.
     */
    protected List<Long> getManager(Long id){
        List<Long> userIds = new ArrayList<>();
        String resultForHelper = UserServiceHelper.getPerson(0L, id.longValue(), PersonQueryType.MANAGER_OF_SUPERIOR, userIds);
        log.info(String.format("user direct manager resultForHelper[%s]:userId[%s],ret[%s]", resultForHelper, id,
                WfUtils.listToString(userIds, ",")));
        return userIds;
    }

}
