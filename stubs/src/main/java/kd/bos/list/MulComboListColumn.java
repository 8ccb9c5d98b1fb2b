// Stand-in for the host platform: a multi-select list column.
package kd.bos.list;

public class MulComboListColumn extends ListColumn {
    private int showStyle;

    public int getShowStyle() { return showStyle; }
    public void setShowStyle(int showStyle) { this.showStyle = showStyle; }
}
