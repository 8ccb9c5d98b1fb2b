/*
 * Maps a historic variable onto a DynamicObject of type wf_hivarinst, one property per accessor.
 * Text values are written to two properties at once. Decimals are kept as BigDecimal and converted
 * to and from Double at the accessors. getValue reads the type string and returns the Long, Double
 * or text column accordingly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricVariableInstanceEntityImpl extends AbstractEntity implements HistoricVariableInstanceEntity {

    private static final long serialVersionUID = 1L;

    public HistoricVariableInstanceEntityImpl() {
    }

    public HistoricVariableInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hivarinst";
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getTextValue() {
        return dynamicObject.getString("textValue");
    }

    @Override
    public void setTextValue(String textValue) {
        dynamicObject.set("textValue", textValue);
        // getTextValue reads only textValue, so the two properties stay equal only while every
        // write goes through this setter.
        dynamicObject.set("text", textValue); // the withdraw check reads the value from ftext
    }

    @Override
    public Double getDoubleValue() {
        // The column holds a BigDecimal; doubleValue() can round a value that has more digits than
        // a double keeps.
        BigDecimal v = dynamicObject.getBigDecimal("doubleValue");
        return v == null ? null : v.doubleValue();
    }

    @Override
    public void setDoubleValue(Double doubleValue) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 is stored as 0.1
        // rather than the long binary expansion that new BigDecimal(0.1) would give; null stays
        // null.
        dynamicObject.set("doubleValue", doubleValue == null ? null : BigDecimal.valueOf(doubleValue));
    }

    @Override
    public Long getLongValue() {
        Object v = dynamicObject.get("longValue");
        return v == null ? null : dynamicObject.getLong("longValue");
    }

    @Override
    public void setLongValue(Long longValue) {
        dynamicObject.set("longValue", longValue);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    /** 整数类型取整数，小数类型取小数，否则取文本（空的数值列读出为 0，不能据以判断） */
    @Override
    public Object getValue() {
        String type = getType();
        // Matching is exact and case-sensitive. Type "integer" with longValue 5 returns 5L, while
        // "Long", "boolean" or a null type falls through to the text column.
        if ("long".equals(type) || "integer".equals(type)) {
            return getLongValue();
        }
        return "double".equals(type) || "decimal".equals(type) ? getDoubleValue() : getTextValue();
    }
}
