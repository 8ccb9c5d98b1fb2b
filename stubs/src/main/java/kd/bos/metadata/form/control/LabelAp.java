// Stand-in for the host platform: a label's place.
package kd.bos.metadata.form.control;

public class LabelAp extends ButtonAp {
    private boolean clickable;

    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
