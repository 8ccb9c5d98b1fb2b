// Stand-in for the host platform: an advanced container.
package kd.bos.form.container;

public class AdvContainer extends Container {
    private boolean collapse;

    public boolean isCollapse() { return collapse; }
    public void setCollapse(boolean collapse) { this.collapse = collapse; }
}
