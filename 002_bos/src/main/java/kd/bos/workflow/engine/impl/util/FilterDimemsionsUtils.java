/*
 * Turns a dimension setting into a list of Long ids, choosing by select type between a constant
 * id, a field of the business bill, or an expression worked out against the bill and the process
 * variables. The map and JSON overloads only unpack their inputs and hand them to the
 * five-argument parseOptionData, which does the dispatch. The bill lookup and field reading go
 * through WfUtils, and expressions through ExpressionCalculatorUtil.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * @desc extract the filter dimension
 */
public class FilterDimemsionsUtils {
    private static Log log = LogFactory.getLog(FilterDimemsionsUtils.class);
    private FilterDimemsionsUtils() {
    }

    /**
     * Reads each value from the map by key and casts it to String or VariableScope; a missing key
     * gives null, and a null select type matches no branch and yields an empty list.
     */
    public static List<Long> parseOptionData(Map<String, Object> params) {
        String entityNumber = (String) params.get("entityNumber");
        String businessKey = (String) params.get("businessKey");
        String selectType = (String) params.get("selectType");
        String parseInfo = (String) params.get("parseInfo");
        VariableScope scope = (VariableScope) params.get("scope");
        return FilterDimemsionsUtils.parseOptionData(selectType,parseInfo,businessKey,entityNumber,scope);
    }

    /**
     * Only selectType and parseInfo come from the JSON; the bill key, entity number and scope are
     * passed in separately.
     */
    public static List<Long> parseOptionData(String paramsJson, String businessKey, String entityNumber, VariableScope execution) {
        JSONObject parseObject = JSONObject.parseObject(paramsJson);
        String selectType = (String) parseObject.get("selectType");
        String parseInfo = (String) parseObject.get("parseInfo");
        return FilterDimemsionsUtils.parseOptionData(selectType,parseInfo,businessKey,entityNumber,execution);
    }

    /**
     * Known select types return a list from their branch; any other option, including null, falls
     * through to the empty list at the end.
     */
    public static List<Long> parseOptionData(String option, String parseInfo, String businessKey, String entityNumber,  VariableScope execution) {
        List<Long> dimensionIds = new ArrayList<>();
        try {
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals(option)) {
                // parseInfo must be a decimal long here, otherwise Long.valueOf throws, which is
                // logged and rethrown below.
                dimensionIds.add(Long.valueOf(parseInfo));
                return dimensionIds;
            } else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals(option)) {
                return extractBusinessField(parseInfo, businessKey, entityNumber);
            } else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals(option)) {
                return extractExpressField(parseInfo, businessKey, entityNumber, execution);
            }
        } catch (Exception e) {

            log.error(String.format("基础资料值解析失败！原因：%s",WfUtils.getExceptionStacktrace(e)));

            // The stack trace is logged and the same exception is then passed on to the caller, so
            // failures are not swallowed.
            throw e;
        }
        return dimensionIds;
    }

    private static List<Long> extractExpressField(String expressInfo, String businessKey, String entityNumber, VariableScope execution) {
        List<Long> dimensionIds = new ArrayList<>();
        DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
        //科目值使用表达式解析需要拼装${}
        //解析出的科目值，可能是DynamicObject或String
        String expression = "${"+expressInfo+"}";
        // The expression is evaluated against the loaded bill and the execution scope; a result
        // that is neither a DynamicObject nor a String gives an empty list.
        Object subjectObj = ExpressionCalculatorUtil.parseValue(dynObj, execution, expression, null, false);
        if (subjectObj instanceof DynamicObject) {
            // Casts the primary key straight to Long, so the resolved object's key must be a Long.
            dimensionIds.add((Long) ((DynamicObject) subjectObj).getPkValue());
            return dimensionIds;
        }else if(subjectObj instanceof String){
            String subjectStr = subjectObj.toString();
            if (WfUtils.isNotEmpty(subjectStr)) {
                // A comma-separated result keeps only entries that pass StringUtils.isNumeric,
                // e.g. "12,abc,34" yields [12, 34].
                String[] subjectArr = subjectStr.split(",");
                if (subjectArr == null || subjectArr.length == 0) {
                    return dimensionIds;
                }
                for (String subject : subjectArr) {
                    if (StringUtils.isNumeric(subject)) {
                        dimensionIds.add(Long.valueOf(subject));
                    }
                }
            }
        }
        return dimensionIds;
    }

    private static List<Long> extractBusinessField(String businessField, String businessKey, String entityNumber) {
        if (StringUtils.isBlank(businessField)) {
            return new ArrayList<>();
        }
        String dimension = null;
        // The ENTI_ prefix is checked before ENTRY_, and the prefix length is cut from the start,
        // e.g. "ENTI_org" gives "org" and "ENTRY_dept" gives "dept".
        if (businessField.contains("ENTI_")) {
            dimension = businessField.substring("ENTI_".length());
        } else if (businessField.contains("ENTRY_")) {
            dimension = businessField.substring("ENTRY_".length());
        }
        // A value with neither prefix, or with only the prefix such as "ENTI_", leaves dimension
        // blank and returns an empty list.
        if (StringUtils.isBlank(dimension)) {
            return new ArrayList<>();
        }
        return getBillFieldValue(dimension, businessKey, entityNumber);
    }

    /**
     * Loads the bill with the dimension field and returns its single Long primary key. Unlike the
     * other branches it never returns an empty list: a missing bill, a field that is not a
     * DynamicObject, or a non-Long key all throw WFObjectNotFoundException.
     */
    private static List<Long> getBillFieldValue(String dimension, String businessKey, String entityNumber) {
        List<Long> dimensionIds = new ArrayList<>();
        DynamicObject entityObject = WfUtils.findBusinessObject(businessKey, entityNumber, dimension);
        if (entityObject != null) {
            Object dimensionObject = entityObject.get(dimension);
            if (dimensionObject instanceof DynamicObject) {
                Object pkValue = ((DynamicObject) dimensionObject).getPkValue();
                if (pkValue instanceof Long) {
                    dimensionIds.add((Long) pkValue);
                    return dimensionIds;
                }
            }
        }
        throw new WFObjectNotFoundException(null, WFErrorCode.objectNotFoundError(), entityNumber, businessKey);
    }
}
