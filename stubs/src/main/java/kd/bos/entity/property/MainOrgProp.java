// Stand-in for the host platform: the main organisation field of an entity.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public MainOrgProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
