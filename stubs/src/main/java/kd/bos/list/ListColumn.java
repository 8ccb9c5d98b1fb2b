// Stand-in for the host platform: a list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private String entityName;
    private String className;
    private String textAlign;
    private LocaleString caption;
    private LocaleString width;
    private int seq;
    private int visible = 1;
    private boolean hyperlink;
    private boolean columnOrderAndFilter;
    private boolean blankFieldCanOrderAndFilter;
    private Container parent;
    private String parentViewKey;

    @Override
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public int getVisible() { return visible; }
    @Override
    public void setVisible(int visible) { this.visible = visible; }
    public boolean isHyperlink() { return hyperlink; }
    @Override
    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }
    public boolean isColumnOrderAndFilter() { return columnOrderAndFilter; }
    @Override
    public void setColumnOrderAndFilter(boolean v) { this.columnOrderAndFilter = v; }
    public boolean isBlankFieldCanOrderAndFilter() { return blankFieldCanOrderAndFilter; }
    @Override
    public void setBlankFieldCanOrderAndFilter(boolean v) { this.blankFieldCanOrderAndFilter = v; }
    public Container getParent() { return parent; }
    @Override
    public void setParent(Container parent) { this.parent = parent; }
    public String getParentViewKey() { return parentViewKey; }
    @Override
    public void setParentViewKey(String parentViewKey) { this.parentViewKey = parentViewKey; }
}
