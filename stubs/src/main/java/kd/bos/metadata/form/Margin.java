// Stand-in for the host platform: a margin.
package kd.bos.metadata.form;

public class Margin {
    private String top;
    private String right;
    private String bottom;
    private String left;

    public String getTop() { return top; }
    public void setTop(String top) { this.top = top; }
    public String getRight() { return right; }
    public void setRight(String right) { this.right = right; }
    public String getBottom() { return bottom; }
    public void setBottom(String bottom) { this.bottom = bottom; }
    public String getLeft() { return left; }
    public void setLeft(String left) { this.left = left; }
}
