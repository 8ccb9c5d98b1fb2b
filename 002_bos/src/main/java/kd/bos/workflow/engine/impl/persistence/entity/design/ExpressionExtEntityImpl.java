/*
 * Gives typed access to one wf_expressionext row held in the inherited dynamicObject, each
 * accessor reading or writing one property under an all-lower-case key. Most values are Strings;
 * the name is an ILocaleString, hasquotes and ispreinsdata are booleans, order is an int and
 * usecount is an Integer. Nothing here parses the template or the combo items, loads the parse
 * class or checks any value, and the class keeps no state beyond the row.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ExpressionExtEntityImpl extends AbstractEntity implements ExpressionExtEntity {

    private static final long serialVersionUID = 1L;

    public ExpressionExtEntityImpl() {
    }

    public ExpressionExtEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the row. The keys below are properties of it, so renaming one changes what
        // is read or written.
        return "wf_expressionext";
    }

    @Override
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    public String getExpressionTemplate() {
        // Method names are camel case but keys are lower case; for example, getExpressionTemplate
        // reads expressiontemplate. The key, not the method name, is what the row is asked for.
        return dynamicObject.getString("expressiontemplate");
    }

    @Override
    public void setExpressionTemplate(String expressiontemplate) {
        dynamicObject.set("expressiontemplate", expressiontemplate);
    }

    @Override
    public String getStructurenumber() {
        return dynamicObject.getString("structurenumber");
    }

    @Override
    public void setStructurenumber(String structurenumber) {
        dynamicObject.set("structurenumber", structurenumber);
    }

    @Override
    public String getParseclass() {
        // parseclass is kept as a class-name string and is neither loaded nor checked here.
        return dynamicObject.getString("parseclass");
    }

    @Override
    public void setParseclass(String parseclass) {
        dynamicObject.set("parseclass", parseclass);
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
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getControltype() {
        return dynamicObject.getString("controltype");
    }

    @Override
    public void setControltype(String controltype) {
        dynamicObject.set("controltype", controltype);
    }

    @Override
    public String getValuetype() {
        return dynamicObject.getString("valuetype");
    }

    @Override
    public void setValuetype(String valuetype) {
        dynamicObject.set("valuetype", valuetype);
    }

    @Override
    public String getComparetype() {
        return dynamicObject.getString("comparetype");
    }

    @Override
    public void setComparetype(String comparetype) {
        dynamicObject.set("comparetype", comparetype);
    }

    @Override
    public boolean getHasquotes() {
        // The boolean getters here use the get prefix, as in getHasquotes and getIsPreinsData,
        // rather than is.
        return dynamicObject.getBoolean("hasquotes");
    }

    @Override
    public void setHasquotes(boolean hasquotes) {
        dynamicObject.set("hasquotes", hasquotes);
    }

    @Override
    public int getOrder() {
        // order is read with getInt and returned as a primitive int.
        return dynamicObject.getInt("order");
    }

    @Override
    public void setOrder(int order) {
        dynamicObject.set("order", order);
    }

    @Override
    public String getValueentitynumber() {
        return dynamicObject.getString("valueentitynumber");
    }

    @Override
    public void setValueentitynumber(String valueentitynumber) {
        dynamicObject.set("valueentitynumber", valueentitynumber);
    }

    @Override
    public String getValuecomboitems() {
        // valuecomboitems is raw text; its format is left to the code that reads it.
        return dynamicObject.getString("valuecomboitems");
    }

    @Override
    public void setValuecomboitems(String valuecomboitems) {
        dynamicObject.set("valuecomboitems", valuecomboitems);
    }

    @Override
    public Integer getUsecount() {
        // The value from getInt is returned boxed as an Integer. setUsecount writes the Integer it
        // is given, and nothing here increments the count.
        return dynamicObject.getInt("usecount");
    }

    @Override
    public void setUsecount(Integer usecount) {
        dynamicObject.set("usecount", usecount);
    }

    @Override
    public boolean getIsPreinsData() {
        return dynamicObject.getBoolean("ispreinsdata");
    }

    @Override
    public void setIsPreinsData(boolean ispreinsdata) {
        dynamicObject.set("ispreinsdata", ispreinsdata);
    }

    @Override
    public String getType() {
        // type is a free String, and no set of allowed values is enforced here.
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }
}
