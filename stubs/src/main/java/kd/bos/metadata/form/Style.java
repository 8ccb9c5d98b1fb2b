// Stand-in for the host platform: a control style.
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
}
