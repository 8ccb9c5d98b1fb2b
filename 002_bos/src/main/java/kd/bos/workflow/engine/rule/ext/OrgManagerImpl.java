/*
 * Resolves organizations named by a workflow condition argument into the user ids of their
 * managers. parseExpression gathers org ids from the accepted argument shapes into one list,
 * queries UserServiceHelper.getPerson with the manager query type for each org, and joins all
 * returned user ids with commas through WfUtils.listToString. A null argument or an empty list
 * returns null, and unsupported types raise a condition-parse error.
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
 * <p>
 * 描述: 负责人条件解析
 */
public class OrgManagerImpl implements IExtExpressionParse {


    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // The logger is fetched on every call rather than held in a field.
        Log log = LogFactory.getLog(this.getClass());
        if (param == null) {
            return null;
        }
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
            // An empty string skips the block, leaving orgIds empty so that no lookup runs.
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    if (param.toString().contains(",")) {// 节点处理人可能是多个
                        String[] oidArr = param.toString().split(",");
                        for (int i = 0; i < oidArr.length; i++) {
                            if (WfUtils.isNotEmpty(oidArr[i])) {
                                // Long.parseLong failures on any piece are caught below and
                                // rethrown as a KDException carrying the raw argument.
                                orgIds.add(Long.parseLong(oidArr[i]));
                            }
                        }
                    } else {// 节点处理人是一个
                        Long orgId = Long.valueOf((String) param);
                        orgIds.add(orgId);
                    }
                } catch (Exception e) {
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString(
                            "负责人工作流角色解析错误，传入组织id[" + param + "]不能转化为正确的Long类型，请检查", "ManagerRoleImpl_3", "bos-wf-engine",
                            new Object[0]));
                }
            }
        }else if (param instanceof DynamicObjectCollection) {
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
            // The first element's type decides how the list is read; other element types add no
            // org ids.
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
                    ResManager.loadKDString("无法解析组织id，参数类型错误，请检查", "OrgManagerImpl_1", "bos-wf-engine", new Object[0]));
        }
        String resultForHelper = "";
        List<Long> userIds = new ArrayList<>();
        if(!orgIds.isEmpty()) {
            for(Long orgId : orgIds) {
                // A new list per org collects its managers, which are appended to userIds in org
                // order without removing duplicates.
                List<Long> ud = new ArrayList<>();
                // Only the value from the last org queried survives here, and it is used solely in
                // the log line.
                resultForHelper = UserServiceHelper.getPerson(orgId, 0, PersonQueryType.MANAGER_OF_ORG, ud);
                if(!ud.isEmpty()) {
                    userIds.addAll(ud);
                }
            }
        }
        // The raw manager user ids are returned, not mapped to role ids.
        String ret = WfUtils.listToString(userIds,",");
        log.info(String.format("OrgManagerImpl resultForHelper[%s]:orgId[%s],ret[%s]",resultForHelper,WfUtils.listToString(orgIds,","),ret));
        return ret;
    }
}
