// Stand-in for the host platform: a data centre account and its database instances.
package kd.bos.dc.api.model;

import java.util.List;

public class Account {
    private final List<DBInstance> dbInstances;

    public Account(String accountId, List<DBInstance> dbInstances) {
        this.dbInstances = dbInstances;
    }

    public List<DBInstance> getDBInstanceList() { return dbInstances; }
}
