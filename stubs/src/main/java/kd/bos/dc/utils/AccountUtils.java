// Stand-in for the host platform: data centre accounts. Every account has the one embedded
// database, serving each of the host's routes.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;

public class AccountUtils {
    private static final String[] ROUTES = {"sys", "basedata", "log", "meta", "workflow"};

    public static Account getAccountById(String accountId) {
        List<DBInstance> list = new ArrayList<>();
        for (String route : ROUTES) {
            list.add(new DBInstance(route, "h2", "mem", "0", "kd", "sa"));
        }
        return new Account(accountId, list);
    }
}
