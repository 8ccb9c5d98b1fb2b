/*
 * Resolves organizations named by a workflow argument into the workflow role ids of their
 * managers. parseExpression first collects org ids from any supported argument shape into one
 * list. It then asks UserServiceHelper.getPerson for the managers of each org and maps every
 * manager's user id to a role id through OrgRelationUtil.getWfRoleIdByUid. Role ids are joined
 * with commas, and the empty string is returned when no role is found.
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

/**
 * @description: 描述: 负责人工作流角色解析
 */
public class ManagerRoleImpl implements IExtExpressionParse{

    /**
     * Per-instance logger, used only for the summary line at the end of each call.
     */
    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object parseExpression(AgentExecution execution,Object param){
        if (param == null) {
            return null;
        }
        // Filled in input order by every accepted shape; all lookups below read from this one
        // list.
        List<Long> orgIds = new ArrayList<>();
        if (param instanceof Long) {
            //组织id
            Long orgId = (Long) param;
            orgIds.add(orgId);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) param;
            Long orgId = dynObj.getLong("id");
            orgIds.add(orgId);
        } else if (param instanceof String) {
            // An empty string skips the block and leaves orgIds empty, so the call returns the
            // empty string.
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    if (param.toString().contains(",")) {// 节点处理人可能是多个
                        String[] oidArr = param.toString().split(",");
                        for (int i = 0; i < oidArr.length; i++) {
                            if (WfUtils.isNotEmpty(oidArr[i])) {
                                orgIds.add(Long.parseLong(oidArr[i]));
                            }
                        }
                    } else {// 节点处理人是一个
                        Long orgId = Long.valueOf((String) param);
                        orgIds.add(orgId);
                    }
                } catch (Exception e) {
                    // Any conversion failure in this branch is reported with the raw argument
                    // embedded in the message.
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
                            "负责人工作流角色解析错误，传入组织id[" + param + "]不能转化为正确的Long类型，请检查", "ManagerRoleImpl_3", "bos-wf-engine",
                            new Object[0]));
                }
            }
        }else if (param instanceof DynamicObjectCollection) {
            // Tested before the generic List branch, so a collection that is also a List is read
            // here.
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            if (users != null) {
                for (int i = 0; i < users.size(); i++) {
                    orgIds.add(users.get(i).getLong("id"));
                }
            }
        } else if (param instanceof List) {
            if (((List<?>) param).isEmpty()) {
                return null;
            }
            // Only the first element's type picks how the list is read; other element types add no
            // ids.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                for (DynamicObject d : (List<DynamicObject>) param) {
                    orgIds.add(d.getLong("id"));
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject org : collection) {
                        orgIds.add(org.getLong("id"));
                    }
                }
            }
        } else {
            throw new KDException(WFErrorCode.conditionParseError(),
                    ResManager.loadKDString("无法解析组织id，参数类型错误，请检查", "ManagerRoleImpl_1", "bos-wf-engine", new Object[0]));
        }
        String resultForHelper = "";
        List<Long> userIds = new ArrayList<>();
        if(!orgIds.isEmpty()) {
            for(Long orgId : orgIds) {
                // A fresh list per org receives the manager ids; getPerson's return string is
                // overwritten on each pass, so only the last org's value reaches the log.
                List<Long> ud = new ArrayList<>();
                resultForHelper = UserServiceHelper.getPerson(orgId, 0, PersonQueryType.MANAGER_OF_ORG, ud);
                if(!ud.isEmpty()) {
                    userIds.addAll(ud);
                }
            }
        }
        String ret = "";
        StringBuilder result = new StringBuilder();
        if(!userIds.isEmpty()) {
            for(Long id : userIds) {
                // Users without a role id are skipped, and duplicates are not removed, so a person
                // who manages two listed orgs contributes the role twice.
                String role = OrgRelationUtil.getWfRoleIdByUid(id);
                if(WfUtils.isNotEmpty(role)) {
                    result.append(role).append(",");
                }
            }
            // Each role is followed by a comma, so the last character is cut; roles "r1" and "r2"
            // give "r1,r2".
            if(result.length() > 1) {
                if(result.toString().endsWith(",")) {
                    ret = result.substring(0,result.length()-1);
                }
            }
        }
        // Logs the org ids, the manager user ids and the final roles together, so an empty result
        // can be traced to the stage that produced nothing.
        log.info(String.format("ManagerRoleImpl resultForHelper[%s]:orgId[%s],userIds[%s],ret[%s]",
                resultForHelper,WfUtils.listToString(orgIds,","),WfUtils.listToString(userIds,","),ret));
        return ret;
    }
}
