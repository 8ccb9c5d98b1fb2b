// Stand-in for the host platform: an image's place.
package kd.bos.metadata.form.control;

public class ImageAp extends ButtonAp {
    private boolean clickable;

    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
