/*
 * Backs the path record with a dynamic object of type wf_hiuseractinst and keeps no state of its
 * own. Each getter reads, and each setter writes, one property of that object by name. Id getters
 * pass the stored long through normalizeId, while string, date and localized getters return the
 * stored value directly. The string overloads for node names wrap non-null text in a LocaleString.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;
import kd.bos.dataentity.entity.LocaleString;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves the backing dynamic object to AbstractEntity.
     */
    public HiUserActInstEntityImpl() {
    }

    /**
     * Wraps an existing dynamic object, so the getters return that object's current values.
     */
    public HiUserActInstEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Matches the entity name HiUserActInstEntityManagerImpl reports, so records built here
        // and records that manager queries share one type.
        return "wf_hiuseractinst";
    }

    @Override
    public String getBusinesskey() {
        // The property is spelled businesskey in lowercase, unlike the camel-case names elsewhere;
        // the setter uses the same spelling.
        return dynamicObject.getString("businesskey");
    }

    @Override
    public Long getCurrentActId() {
        // Each id getter goes through normalizeId, so callers get its form of the id rather than
        // the raw long.
        return normalizeId(dynamicObject.getLong("currentActId"));
    }

    @Override
    public Long getCurrentActinstId() {
        return normalizeId(dynamicObject.getLong("currentActinstId"));
    }

    @Override
    public Long getCurrentExecutionId() {
        return normalizeId(dynamicObject.getLong("currentExecutionId"));
    }

    @Override
    public ILocaleString getCurrentNodeName() {
        return dynamicObject.getLocaleString("currentNodeName");
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getJoinFlag() {
        // Returned as stored; this class gives the flag no meaning.
        return dynamicObject.getString("joinFlag");
    }

    @Override
    public Long getLastNodeActinstId() {
        return normalizeId(dynamicObject.getLong("lastNodeActinstId"));
    }

    @Override
    public String getLastNodeCid() {
        return dynamicObject.getString("lastNodeCid");
    }

    @Override
    public ILocaleString getLastNodeName() {
        return dynamicObject.getLocaleString("lastNodeName");
    }

    @Override
    public Long getLastUserNodeActId() {
        return normalizeId(dynamicObject.getLong("lastUserNodeActId"));
    }

    @Override
    public String getPathJson() {
        // Raw JSON text; nothing here parses or checks it.
        return dynamicObject.getString("pathJson");
    }

    @Override
    public Long getProinstId() {
        return normalizeId(dynamicObject.getLong("proinstId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setCurrentExecutionId(Long currentExecutionId) {
        // Setters store the value as given, null included, with no conversion.
        dynamicObject.set("currentExecutionId", currentExecutionId);
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endType", endType);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public void setCurrentActId(Long currentActId) {
        dynamicObject.set("currentActId", currentActId);
    }

    @Override
    public void setCurrentActinstId(Long currentActinstId) {
        dynamicObject.set("currentActinstId", currentActinstId);
    }

    @Override
    public void setCurrentNodeName(ILocaleString currentNodeName) {
        // Stores the localized object itself; the string overload below builds one.
        dynamicObject.set("currentNodeName", currentNodeName);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setJoinFlag(String joinFlag) {
        dynamicObject.set("joinFlag", joinFlag);
    }

    @Override
    public void setLastNodeActinstId(Long lastNodeActinstId) {
        dynamicObject.set("lastNodeActinstId", lastNodeActinstId);
    }

    @Override
    public void setLastNodeCid(String lastNodeCid) {
        dynamicObject.set("lastNodeCid", lastNodeCid);
    }

    @Override
    public void setLastNodeName(ILocaleString lastNodeName) {
        dynamicObject.set("lastNodeName", lastNodeName);
    }

    @Override
    public void setLastUserNodeActId(Long lastUserNodeActId) {
        dynamicObject.set("lastUserNodeActId", lastUserNodeActId);
    }

    @Override
    public void setPathJson(String pathJson) {
        dynamicObject.set("pathJson", pathJson);
    }

    @Override
    public void setProinstId(Long proinstId) {
        dynamicObject.set("proinstId", proinstId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public String getEndType() {
        // Reads back exactly what setEndType stored.
        return dynamicObject.getString("endType");
    }

    @Override
    public Date getEndTime() {
        // Reads back the date setEndTime stored.
        return dynamicObject.getDate("endTime");
    }

    /** 当前语言的节点名 */
    @Override
    public void setCurrentNodeName(String currentNodeName) {
        // A null name clears the property instead of storing an empty LocaleString; other text is
        // wrapped in a new LocaleString.
        dynamicObject.set("currentNodeName", currentNodeName == null ? null : new LocaleString(currentNodeName));
    }

    @Override
    public void setLastNodeName(String lastNodeName) {
        // Same wrapping as setCurrentNodeName: null clears the property, other text becomes a new
        // LocaleString.
        dynamicObject.set("lastNodeName", lastNodeName == null ? null : new LocaleString(lastNodeName));
    }
}
