// Stand-in for the host platform: a list column.
package kd.bos.list;

import kd.bos.form.container.Container;

public interface IListColumn {
    String getKey();

    void setParent(Container parent);

    void setParentViewKey(String parentViewKey);

    void setHyperlink(boolean hyperlink);

    void setColumnOrderAndFilter(boolean columnOrderAndFilter);

    void setBlankFieldCanOrderAndFilter(boolean blankFieldCanOrderAndFilter);

    void setVisible(int visible);
}
