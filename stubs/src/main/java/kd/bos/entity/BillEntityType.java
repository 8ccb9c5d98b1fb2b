// Stand-in for the host platform: a main entity type of kind bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String mainOrg;

    public BillEntityType(String name) {
        super(name);
    }

    /** Name of the main organisation field. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
