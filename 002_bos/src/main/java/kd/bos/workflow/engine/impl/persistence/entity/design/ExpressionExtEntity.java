/*
 * Declares the fields of an expression extension: the entity it belongs to, the expression
 * template and parse class, a number and a per-language name, and control, value and comparison
 * types. It also carries quoting and ordering flags, the entity or combo items that supply values,
 * a use count and a preinstalled-data flag. Its property names match the expression keys in
 * DesignConstants.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ExpressionExtEntity extends Entity {
    String getEntitynumber();

    void setEntitynumber(String entitynumber);

    String getExpressionTemplate();

    void setExpressionTemplate(String expressionTemplate);

    String getStructurenumber();

    void setStructurenumber(String structurenumber);

    String getParseclass();

    void setParseclass(String parseclass);

    String getNumber();

    void setNumber(String number);

    ILocaleString getName();

    void setName(ILocaleString name);

    String getControltype();

    void setControltype(String controltype);

    String getValuetype();

    void setValuetype(String valuetype);

    String getComparetype();

    void setComparetype(String comparetype);

    /**
     * Uses primitive boolean, so it is never null; getIsPreinsData does the same.
     */
    boolean getHasquotes();

    void setHasquotes(boolean hasquotes);

    /**
     * A primitive int, so it is never null.
     */
    int getOrder();

    void setOrder(int order);

    String getValueentitynumber();

    void setValueentitynumber(String valueentitynumber);

    String getValuecomboitems();

    void setValuecomboitems(String valuecomboitems);

    /**
     * Uses the Integer wrapper, unlike getOrder, so it can be null and must be checked before
     * unboxing.
     */
    Integer getUsecount();

    void setUsecount(Integer usecount);

    boolean getIsPreinsData();

    void setIsPreinsData(boolean isPreinsData);

    String getType();

    void setType(String type);
}
