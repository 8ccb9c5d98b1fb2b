/*
 * Contract for a stored conditional rule tied to a process definition and an element id. It
 * carries an expression or plugin, the condition rows, display text and description, type,
 * property, version and validity time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ConditionalRuleEntity extends Entity {

    /**
     * Read-only and derived from the expression and the plugin, so there is no matching setter.
     */
    String getConditionRule();

    String getElementid();

    List<ConditionalEntity> getEntryentity();

    String getExpression();

    String getPlugin();

    Long getProcdefid();

    ILocaleString getShowtext();

    String getType();

    void setDescription(ILocaleString description);

    void setElementid(String elementid);

    void setEntryentity(List<ConditionalEntity> entryentity);

    void setExpression(String expression);

    void setPlugin(String plugin);

    void setProcdefid(Long procdefid);

    void setProperty(String property);

    void setShowtext(ILocaleString showtext);

    void setType(String type);

    void setValidtime(Date validtime);

    void setVersion(String version);

    ILocaleString getDescription();

    String getProperty();

    Date getValidtime();

    String getVersion();
}
