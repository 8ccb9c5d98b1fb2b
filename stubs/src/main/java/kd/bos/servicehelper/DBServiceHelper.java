// Stand-in for the host platform: database helpers (id generation).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return ID.genLongIds(count);
    }
}
