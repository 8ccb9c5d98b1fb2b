/*
 * Declares the accessors of one test case: its localized name, number and descriptive texts, an
 * enabled flag, a scheme map kept as a JSON string, the process definition ids and process
 * resource it refers to, and creator and modifier names. Each field matches a wf_cases column that
 * TestingCaseEntityManagerImpl selects.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 用例管理Entity
 */
public interface TestingCaseEntity extends Entity {

    public ILocaleString getName();

    public void setName(ILocaleString name);

    public String getNumber();

    public void setNumber(String number);

    public String getScene();

    public void setScene(String scene);

    public String getKeywords();

    public void setKeywords(String keywords);

    public String getMainpoint();

    public void setMainpoint(String mainpoint);

    public String getTestpoint();

    public void setTestpoint(String testpoint);

    public boolean isEnable();

    public void setEnable(boolean enable);

    /**
     * Kept as a raw JSON string; parsing it is left to callers.
     */
    public String getSchemeMapJson();

    public void setSchemeMapJson(String schemeMapJson);

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    String getCreater();

    void setCreater(String creater);

    public String getModifier();

    public void setModifier(String modifier);

    public String getProcessResource();

    public void setProcessResource(String processResource);

    /**
     * Held separately from procDefId; the manager selects both the procdefid and newprocdefid
     * columns.
     */
    public Long getNewProcdefId();

    public void setNewProcdefId(Long newProcdefId);
}
