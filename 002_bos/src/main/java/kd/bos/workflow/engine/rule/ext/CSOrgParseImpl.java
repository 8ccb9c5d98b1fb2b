/*
 * Turns an organization argument of a workflow condition into a comma-separated string of the ids
 * of all its subordinate organizations. parseExpression reduces each supported argument shape to
 * single org ids and calls getCSOrgIdsByOrgId for each. That method asks OrgServiceHelper for the
 * subordinates of a one-element list and joins them. Results from several orgs are concatenated in
 * input order with single commas, and empty lookups are skipped.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 描述: 抄送组织条件解析，查询所有下级组织
 */
public class CSOrgParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // There is no null check here: a null argument matches none of the instanceof tests and
        // ends in the parameter-type error below.
        Object result = null;
        if (param instanceof Long) {
            //组织id
            Long uid = (Long) param;
            result = getCSOrgIdsByOrgId(uid);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) param;
            Long uid = dynObj.getLong("id");
            result = getCSOrgIdsByOrgId(uid);
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            // Pieces are stored with a leading comma so that the final substring(1) strips exactly
            // one separator.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < users.size(); i++) {
                String orgIds = getCSOrgIdsByOrgId(users.get(i).getLong("id"));
                if (WfUtils.isNotEmpty(orgIds)) {
                    sb.append(",").append(orgIds);
                }
            }
            if (sb.length() > 1) {
                result = sb.substring(1);
            }
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    // Long.parseLong rejects non-numeric or space-padded pieces with
                    // NumberFormatException, which the catch turns into a KDException along with
                    // any lookup failure.
                    if (param.toString().contains(",")) {// 集群任务处理人 多个
                        String[] oidArr = param.toString().split(",");
                        for (int i = 0; i < oidArr.length; i++) {
                            if (WfUtils.isNotEmpty(oidArr[i])) {
                                String t = getCSOrgIdsByOrgId(Long.parseLong(oidArr[i]));
                                // While the accumulated result is empty it is replaced by this
                                // lookup; otherwise a non-empty lookup is appended after a comma,
                                // so orgs giving "", "5" and "6,7" produce "5,6,7".
                                if (WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)) {
                                    result += "," + t;
                                } else if (!WfUtils.isNotEmptyString(result)) {
                                    result = t;
                                }
                            }
                        }
                    } else {// 集群任务处理人  一个
                        Long orgId = Long.parseLong(param.toString());
                        result = getCSOrgIdsByOrgId(orgId);
                    }
                } catch (Exception e) {
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，传入用户id不能转化为正确的Long类型，请检查", "CSOrgParseImpl_1",
                            "bos-wf-engine", new Object[0]));
                }
            }
        } else if (param instanceof List) {
            // An empty list returns null before get(0) is read.
            if (((List<?>) param).isEmpty()) {
                return null;
            }
            // The first element's type decides how the whole list is read; any other element type
            // leaves result null.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject d : (List<DynamicObject>) param) {
                    String orgIds = getCSOrgIdsByOrgId(d.getLong("id"));
                    if (WfUtils.isNotEmpty(orgIds)) {
                        sb.append(",").append(orgIds);
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(1);
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject org : collection) {
                        String orgIds = getCSOrgIdsByOrgId(org.getLong("id"));
                        if (WfUtils.isNotEmpty(orgIds)) {
                            sb.append(",").append(orgIds);
                        }
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(1);
                }
            }
        } else {
            // Reached by every argument type not handled above, null included.
            throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查", "CSOrgParseImpl_2", "bos-wf-engine",
                    new Object[0]));
        }
        return result;
    }

    /**
     * 根据组织查找所有下级组织，以逗号分隔
     */
    public String getCSOrgIdsByOrgId(Long orgId) {
        // Stays the empty string when the service returns null or no subordinates.
        String orgIds="";
        List<Long> orgs=new ArrayList<>();
        // The service takes a list, so the single id is wrapped; the false flag is passed as is.
        orgs.add(orgId);
        List<Long> op = OrgServiceHelper.getAllSubordinateOrgs(orgs,false);
        if(op!=null && !op.isEmpty()){
            StringBuilder sb=new StringBuilder();
            for(Long s:op){
                sb.append(',').append(s);
            }
            // Each id carries a leading comma, so substring(1) turns ",21,22" into "21,22".
            orgIds=sb.substring(1);
        }
        return orgIds;
    }

}
