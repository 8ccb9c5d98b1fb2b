/*
 * Saves a new message type, sends two messages of that type to a fresh user id with no notify
 * channel, runs the snapshot correction for that user, then reads the user's msg_quantitysum rows.
 * Exactly one row is expected, with data type msg, bill type equal to the type number, and a count
 * of two.
 */
package kd.bos.message.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The badge counts: correcting a user's snapshot counts the unread messages of each message type. */
class MessageQuantitySummaryUtilsTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static void send(long user, String type) {
        MessageInfo m = new MessageInfo();
        m.setTitle("q " + KEY);
        m.setContent("q " + KEY);
        m.setUserIds(List.of(user));
        m.setNotifyType("");
        // The empty notify type names no channel.
        m.setType(type);
        MessageCenterServiceHelper.sendMessage(m);
    }

    @Test
    void correctionCountsUnreadMessagesByType() {
        String type = "qt" + KEY;
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
        t.set("id", ID.genLongId());
        t.set("number", type);
        t.set("name", type);
        SaveServiceHelper.save(new DynamicObject[]{t});
        // A generated id with no saved user record, so the only data counted for it are the two
        // messages sent here.
        long user = ID.genLongId();
        send(user, type);
        send(user, type);

        // The correction takes a list of user ids; only this one user's snapshot is rebuilt here.
        MessageQuantitySummaryUtils.correctQuantitySummaryFromBizData(List.of(user));

        DynamicObjectCollection rows = QueryServiceHelper.query("msg_quantitysum", "datatype,billtype,quantitysum",
            new QFilter[]{new QFilter("userid", "=", String.valueOf(user))});
        assertEquals(1, rows.size());
        assertEquals("msg", rows.get(0).getString("datatype"));
        assertEquals(type, rows.get(0).getString("billtype"));
        assertEquals(2, rows.get(0).getInt("quantitysum"));
    }
}
