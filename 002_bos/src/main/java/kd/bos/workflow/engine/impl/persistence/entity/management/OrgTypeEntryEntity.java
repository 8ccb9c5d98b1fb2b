/*
 * Plain serializable bean for one organisation type row, with no behaviour beyond its getters and
 * setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.io.Serializable;

/**
 * 组织类型的一行：组织、组织编码、是否含下级。
 */
public class OrgTypeEntryEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Because orgid is a primitive long, an unset instance reads orgid as 0, orgnumber as null and
     * includesubordinate as false.
     */
    private long orgid;

    private String orgnumber;

    private boolean includesubordinate;

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public boolean isIncludesubordinate() {
        return includesubordinate;
    }

    public void setIncludesubordinate(boolean includesubordinate) {
        this.includesubordinate = includesubordinate;
    }
}
