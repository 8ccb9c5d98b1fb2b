/*
 * Declares the accessors of one test plan: its number and localized texts, the test case and
 * starter it belongs to, the bill entity, path and business key it runs against, and the scheme
 * used along with a replacement scheme, business key and process values. It also carries run
 * bookkeeping of state, start and end times, a pass flag, and result and error text.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 测试计划Entity
 */
public interface TestingPlanEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getDescription();

    void setDescription(ILocaleString desc);

    Long getCaseId();

    void setCaseId(Long caseId);

    Long getStarterId();

    void setStarterId(Long starterId);

    ILocaleString getStarterName();

    void setStarterName(ILocaleString starterName);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    String getPath();

    void setPath(String path);

    String getBusinesskey();

    void setBusinesskey(String businesskey);

    boolean isEnable();

    void setEnable(boolean enable);

    /**
     * Separate from isEnable, so a plan can be enabled without being auto-tested.
     */
    boolean isAutoTest();

    void setAutoTest(boolean autoTest);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    ILocaleString getSchemeName();

    void setSchemeName(ILocaleString schemeName);

    String getCreatorId();

    void setCreatorId(String creatorId);

    String getModifierId();

    void setModifierId(String modifierId);

    /**
     * Bill data kept as a raw JSON string.
     */
    String getBillJson();

    void setBillJson(String billJson);

    Long getNewSchemeId();

    void setNewSchemeId(Long newSchemeId);

    String getResultInfo();

    void setResultInfo(String resultInfo);

    String getNewBusinesskey();

    void setNewBusinesskey(String newBusinesskey);

    String getBillNo();

    void setBillNo(String billNo);

    /**
     * TestingPlanConstants defines the state column name alongside the five STATE_ strings.
     */
    String getState();

    void setState(String state);

    String getExpectedGraph();

    void setExpectedGraph(String expectedGraph);

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * Primitive boolean, so this flag has no null value, unlike the state string.
     */
    boolean isPassed();

    void setPassed(boolean passed);

    String getErrorInfo();

    void setErrorInfo(String errorInfo);
}
