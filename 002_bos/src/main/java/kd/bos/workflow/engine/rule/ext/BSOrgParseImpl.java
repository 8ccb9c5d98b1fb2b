/*
 * Resolves a workflow condition argument that names one or more organizations into a
 * comma-separated string of related business-organization ids. parseExpression accepts a Long id,
 * a DynamicObject or DynamicObjectCollection read through its "id" field, a comma-separated id
 * string, or a List of either object kind. It calls getBSOrgIdsByOrgId once per org id, in input
 * order. Each lookup goes through OrgRelationUtil with a fixed view type and drops the queried org
 * itself, and the pieces are joined without empty segments.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 描述: 业务组织解析
 */
public class BSOrgParseImpl implements IExtExpressionParse {
    /**
     * Shared by all instances; only the entry log of each parse call goes through it.
     */
    protected static Log logger = LogFactory.getLog(BSOrgParseImpl.class);

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        logger.info("BSOrgParseImpl:开始解析,参数param=" + param);
        // A null argument yields null without any lookup, whereas an unsupported type raises an
        // error below.
        if (param == null) {
            return null;
        }
        Object result = null;
        if (param instanceof Long) {
            //组织id
            Long uid = (Long) param;
            result = getBSOrgIdsByOrgId(uid, execution);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) param;
            Long uid = dynObj.getLong("id");
            result = getBSOrgIdsByOrgId(uid, execution);
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            // Each non-empty per-org result is prefixed with a comma, so results "3,4" and "7"
            // leave the builder holding ",3,4,7".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < users.size(); i++) {
                String orgIds = getBSOrgIdsByOrgId(users.get(i).getLong("id"), execution);
                if (WfUtils.isNotEmpty(orgIds)) {
                    sb.append(',').append(orgIds);
                }
            }
            // A length above one means at least one id was appended, and substring(1) drops the
            // leading comma to give "3,4,7"; with no hits, result stays null.
            if (sb.length() > 1) {
                result = sb.substring(1);
            }
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String paramString = param.toString();
                    if (paramString.contains(",")) {// 节点处理人可能是多个
                        // Java's split drops trailing empty pieces, and the isNotEmpty guard skips
                        // the remaining empty ones, such as the middle of "1,,2".
                        String[] oidArr = paramString.split(",");
                        for (int i = 0; i < oidArr.length; i++) {
                            if (WfUtils.isNotEmpty(oidArr[i])) {
                                String t = getBSOrgIdsByOrgId(Long.valueOf(oidArr[i]), execution);
                                // A piece is appended only when both the accumulated result and
                                // the lookup are non-empty; while the accumulation is still empty
                                // it is replaced by the lookup, so empty lookups ahead of the
                                // first hit add no separator.
                                if (WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)) {
                                    result += "," + t;
                                } else if (!WfUtils.isNotEmptyString(result)) {
                                    result = t;
                                }
                            }
                        }
                    } else {// 节点处理人是一个
                        Long orgId = Long.valueOf(paramString);
                        result = getBSOrgIdsByOrgId(orgId, execution);
                    }
                } catch (Exception e) {
                    // The try covers the lookup as well as the number conversion, so any failure
                    // in this branch surfaces as the same id-conversion error.
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，传入用户id不能转化为正确的Long类型，请检查", "BSOrgParseImpl_1",
                            "bos-wf-engine", new Object[0]));
                }
            }
        } else if (param instanceof List) {
            // Checked before get(0) is read; an empty list returns null.
            if (((List<?>) param).isEmpty()) {
                return null;
            }
            // Only the first element's type selects how the list is read; if it is neither kind,
            // result stays null.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject d : (List<DynamicObject>) param) {
                    String orgIds = getBSOrgIdsByOrgId(d.getLong("id"), execution);
                    if (WfUtils.isNotEmpty(orgIds)) {
                        sb.append(',').append(orgIds);
                    }
                }
                if (sb.length() > 1) {
                    result = sb.substring(1);
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject org : collection) {
                        String orgIds = getBSOrgIdsByOrgId(org.getLong("id"), execution);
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
            // Any other argument type is rejected with a condition-parse error.
            throw new KDException(WFErrorCode.conditionParseError(),
                    ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查", "BSOrgParseImpl_2", "bos-wf-engine", new Object[0]));
        }
        return result;
    }


    /**
     * 查询组织对应的业务组织id，不含组织自身，以逗号分隔
     */
    public String getBSOrgIdsByOrgId(Long orgId, AgentExecution execution) {
            // The same view type "01" is passed for every org.
            String orgViewType = "01";//固定，业务组织
            Set<String> dBSOrgIds = OrgRelationUtil.getBSOrgIdsByOrgId(orgId, orgViewType);
            // The set holds ids as strings, so the queried org is removed by its string form; for
            // org 10 with related {"10","11","12"}, only 11 and 12 remain.
            dBSOrgIds.remove(orgId.toString());
            StringBuilder sb = new StringBuilder();
            String orgIds = "";
            for (String i : dBSOrgIds) {
                sb.append(i).append(",");
            }
            // Every id is followed by a comma, so the last character is cut; an empty set returns
            // the empty string, not null.
            if (sb.length() > 0) {
                orgIds = sb.substring(0, sb.length() - 1);
            }
            return orgIds;
    }
}
