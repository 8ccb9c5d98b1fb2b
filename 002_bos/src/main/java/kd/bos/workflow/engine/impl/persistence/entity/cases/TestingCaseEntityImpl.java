/*
 * Gives typed access to one wf_cases row held in the inherited dynamicObject. Each getter reads,
 * and each setter writes, a single property under a fixed string key, and the class keeps no state
 * of its own beside that row. Text comes back as String, the name as an ILocaleString and enable
 * as a boolean. Both process definition ids come back as Long after normalizeId. The setters do no
 * checking of their own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingCaseEntityImpl extends AbstractEntity implements TestingCaseEntity {

    private static final long serialVersionUID = 1L;

    public TestingCaseEntityImpl() {
    }

    public TestingCaseEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the dynamic object type wf_cases. Each key string below is a property of that row,
        // so renaming a key here changes which property is read or written.
        return "wf_cases";
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public String getScene() {
        return dynamicObject.getString("scene");
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    @Override
    public String getKeywords() {
        return dynamicObject.getString("keywords");
    }

    @Override
    public void setKeywords(String keywords) {
        dynamicObject.set("keywords", keywords);
    }

    @Override
    public String getMainpoint() {
        return dynamicObject.getString("mainpoint");
    }

    @Override
    public void setMainpoint(String mainpoint) {
        dynamicObject.set("mainpoint", mainpoint);
    }

    @Override
    public String getTestpoint() {
        return dynamicObject.getString("testpoint");
    }

    @Override
    public void setTestpoint(String testpoint) {
        dynamicObject.set("testpoint", testpoint);
    }

    @Override
    public boolean isEnable() {
        return dynamicObject.getBoolean("enable");
    }

    @Override
    public void setEnable(boolean enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    public String getSchemeMapJson() {
        // The key is written in mixed case as schemeMapJson. The JSON text is stored and returned
        // as a plain string and is not parsed here.
        return dynamicObject.getString("schemeMapJson");
    }

    @Override
    public void setSchemeMapJson(String schemeMapJson) {
        dynamicObject.set("schemeMapJson", schemeMapJson);
    }

    @Override
    public Long getProcDefId() {
        // The stored long passes through normalizeId before it is returned, while setProcDefId
        // writes its Long without that step.
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procDefId", procDefId);
    }

    @Override
    public String getCreater() {
        // creater and modifier are String values kept in separate properties; setting one does not
        // touch the other.
        return dynamicObject.getString("creater");
    }

    @Override
    public void setCreater(String creater) {
        dynamicObject.set("creater", creater);
    }

    @Override
    public String getModifier() {
        return dynamicObject.getString("modifier");
    }

    @Override
    public void setModifier(String modifier) {
        dynamicObject.set("modifier", modifier);
    }

    @Override
    public String getProcessResource() {
        return dynamicObject.getString("processResource");
    }

    @Override
    public void setProcessResource(String processResource) {
        dynamicObject.set("processResource", processResource);
    }

    @Override
    public Long getNewProcdefId() {
        // newProcdefId is a property apart from procDefId, and neither setter updates the other.
        return normalizeId(dynamicObject.getLong("newProcdefId"));
    }

    @Override
    public void setNewProcdefId(Long newProcdefId) {
        dynamicObject.set("newProcdefId", newProcdefId);
    }
}
