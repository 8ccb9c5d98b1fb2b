// Stand-in for the host platform: the operation keys of an entity.
package kd.bos.entity.operate;

public class Operations {
    public String getSave() {
        return "save";
    }

    public String getSubmit() {
        return "submit";
    }

    public String getAudit() {
        return "audit";
    }

    public String getDelete() {
        return "delete";
    }
}
