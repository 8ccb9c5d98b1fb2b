package kd.bos.host;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** Signs the tests in as a user who holds no permission (the start's administrator holds them all), and back. */
public final class TestUsers {
    private TestUsers() {
    }

    /**
     * The user gets only a t_sec_user row, with no name row and no permissions, and becomes the
     * current user.
     */
    public static long signInWithoutRights() {
        long id = ID.genLongId();
        DB.update(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusername, fenable) values (?, ?, ?, '1')",
                new Object[] {id, "u" + id, "u" + id});
        RequestContext.get().setUserId(String.valueOf(id));
        return id;
    }

    public static void signInAsAdministrator() {
        RequestContext.get().setUserId("1");
    }
}
