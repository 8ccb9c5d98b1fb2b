/*
 * Exposes one wf_testingplan row, held in the inherited dynamicObject, through typed getters and
 * setters whose property keys are constants statically imported from TestingPlanConstants. Each
 * accessor is a single read or write on that row, so the class holds no state of its own and no
 * accessor depends on another having been called. Ids come back as Long after normalizeId,
 * localized texts as ILocaleString, dates as Date and flags as boolean. Every other value,
 * including the JSON, graph and result text, stays a String that is neither parsed nor checked
 * here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import static kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants.*;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * 测试计划Entity实现类: the properties of wf_testingplan, named as in TestingPlanConstants.
 */
public class TestingPlanEntityImpl extends AbstractEntity implements TestingPlanEntity {

    private static final long serialVersionUID = 1L;

    public TestingPlanEntityImpl() {
    }

    public TestingPlanEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Repeats the name that TestingPlanEntityManagerImpl.getEntityName returns. The two
        // strings are written separately, so changing one means changing the other.
        return "wf_testingplan";
    }

    @Override
    public String getNumber() {
        // NUMBER and the other keys are constants whose values live in TestingPlanConstants, so
        // changing a constant moves every read and write of that property at once.
        return dynamicObject.getString(NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(NUMBER, number);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString(NAME);
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @Override
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString(DESCRIPTION);
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set(DESCRIPTION, description);
    }

    @Override
    public Long getCaseId() {
        // The plan stores only the case id, and no case entity is loaded or checked here. The
        // value read passes through normalizeId, while setCaseId writes its Long without that
        // step.
        return normalizeId(dynamicObject.getLong(CASEID));
    }

    @Override
    public void setCaseId(Long caseId) {
        dynamicObject.set(CASEID, caseId);
    }

    @Override
    public Long getStarterId() {
        // starterId and starterName are separate properties. Setting the id leaves the name as it
        // was, so callers must set both to keep them in step.
        return normalizeId(dynamicObject.getLong(STARTERID));
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set(STARTERID, starterId);
    }

    @Override
    public ILocaleString getStarterName() {
        return dynamicObject.getLocaleString(STARTERNAME);
    }

    @Override
    public void setStarterName(ILocaleString starterName) {
        dynamicObject.set(STARTERNAME, starterName);
    }

    @Override
    public String getEntityNumber() {
        // entityNumber is a String key and entityName its localized label, stored apart; neither
        // setter derives one from the other.
        return dynamicObject.getString(ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(ENTITYNUMBER, entityNumber);
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString(ENTITYNAME);
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set(ENTITYNAME, entityName);
    }

    @Override
    public String getPath() {
        return dynamicObject.getString(PATH);
    }

    @Override
    public void setPath(String path) {
        dynamicObject.set(PATH, path);
    }

    @Override
    public String getBusinesskey() {
        // businesskey and newBusinesskey, like schemeId and newSchemeId, are pairs of independent
        // properties, so writing the old value never changes the new one.
        return dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set(BUSINESSKEY, businesskey);
    }

    @Override
    public boolean isEnable() {
        return dynamicObject.getBoolean(ENABLE);
    }

    @Override
    public void setEnable(boolean enable) {
        dynamicObject.set(ENABLE, enable);
    }

    @Override
    public boolean isAutoTest() {
        // autoTest and enable are separate flags, each read as a boolean.
        return dynamicObject.getBoolean(AUTOTEST);
    }

    @Override
    public void setAutoTest(boolean autoTest) {
        dynamicObject.set(AUTOTEST, autoTest);
    }

    @Override
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong(SCHEMEID));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set(SCHEMEID, schemeId);
    }

    @Override
    public ILocaleString getSchemeName() {
        return dynamicObject.getLocaleString(SCHEMENAME);
    }

    @Override
    public void setSchemeName(ILocaleString schemeName) {
        dynamicObject.set(SCHEMENAME, schemeName);
    }

    @Override
    public String getCreatorId() {
        return dynamicObject.getString(CREATORID);
    }

    @Override
    public void setCreatorId(String creatorId) {
        dynamicObject.set(CREATORID, creatorId);
    }

    @Override
    public String getModifierId() {
        return dynamicObject.getString(MODIFIERID);
    }

    @Override
    public void setModifierId(String modifierId) {
        dynamicObject.set(MODIFIERID, modifierId);
    }

    @Override
    public String getBillJson() {
        // billJson is kept as raw text; any structure inside it is left to the code that reads it.
        return dynamicObject.getString(BILLJSON);
    }

    @Override
    public void setBillJson(String billJson) {
        dynamicObject.set(BILLJSON, billJson);
    }

    @Override
    public Long getNewSchemeId() {
        return normalizeId(dynamicObject.getLong(NEWSCHEMEID));
    }

    @Override
    public void setNewSchemeId(Long newSchemeId) {
        dynamicObject.set(NEWSCHEMEID, newSchemeId);
    }

    @Override
    public String getResultInfo() {
        return dynamicObject.getString(RESULTINFO);
    }

    @Override
    public void setResultInfo(String resultInfo) {
        dynamicObject.set(RESULTINFO, resultInfo);
    }

    @Override
    public String getNewBusinesskey() {
        return dynamicObject.getString(NEWBUSINESSKEY);
    }

    @Override
    public void setNewBusinesskey(String newBusinesskey) {
        dynamicObject.set(NEWBUSINESSKEY, newBusinesskey);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString(BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(BILLNO, billNo);
    }

    @Override
    public String getState() {
        // state is a free String, and this class enforces no set of allowed values.
        return dynamicObject.getString(STATE);
    }

    @Override
    public void setState(String state) {
        dynamicObject.set(STATE, state);
    }

    @Override
    public String getExpectedGraph() {
        return dynamicObject.getString(EXPECTEDGRAPH);
    }

    @Override
    public void setExpectedGraph(String expectedGraph) {
        dynamicObject.set(EXPECTEDGRAPH, expectedGraph);
    }

    @Override
    public Date getStartTime() {
        // startTime and endTime are written independently. Nothing here keeps endTime after
        // startTime or requires either one to be set.
        return dynamicObject.getDate(STARTTIME);
    }

    @Override
    public void setStartTime(Date startTime) {
        dynamicObject.set(STARTTIME, startTime);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate(ENDTIME);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set(ENDTIME, endTime);
    }

    @Override
    public boolean isPassed() {
        // passed and errorInfo are separate properties, so setPassed(true) leaves any earlier
        // errorInfo in place.
        return dynamicObject.getBoolean(PASSED);
    }

    @Override
    public void setPassed(boolean passed) {
        dynamicObject.set(PASSED, passed);
    }

    @Override
    public String getErrorInfo() {
        return dynamicObject.getString(ERRORINFO);
    }

    @Override
    public void setErrorInfo(String errorInfo) {
        dynamicObject.set(ERRORINFO, errorInfo);
    }
}
