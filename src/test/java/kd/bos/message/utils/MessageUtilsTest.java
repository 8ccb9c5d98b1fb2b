/*
 * Saves two enabled channels and a message type listing both by id and by name, then disables one
 * channel through MessageUtils.setEnable. It checks the type both as returned by
 * getMessageTypeInfo and as stored. The lookup made before disabling lets the later lookup show
 * that an earlier result is not reused unchanged.
 */
package kd.bos.message.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Message types name their channels; disabling a channel takes it out of every type, cached look-ups included. */
class MessageUtilsTest {
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static long channel(String number) {
        long id = ID.genLongId();
        DynamicObject ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        ch.set("id", id);
        ch.set("number", number);
        ch.set("name", number);
        ch.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{ch});
        return id;
    }

    @Test
    void disabledChannelLeavesTheTypesThatUsedIt() {
        long a = channel("a" + KEY);
        long b = channel("b" + KEY);
        String type = "ty" + KEY;
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("msg_type");
        long typeId = ID.genLongId();
        t.set("id", typeId);
        t.set("number", type);
        t.set("name", type);
        // channels holds ids wrapped in commas, while getMessageTypeInfo gives channel numbers, so
        // the check below splits that comma list and compares it as a set to ignore order.
        t.set("channels", "," + a + "," + b + ",");
        t.set("channelname", "a" + KEY + ",b" + KEY);
        SaveServiceHelper.save(new DynamicObject[]{t});
        assertEquals(Set.of("a" + KEY, "b" + KEY),
            Set.copyOf(Arrays.asList(((String) MessageUtils.getMessageTypeInfo(type).get("channels")).split(","))));

        // The first call changes the state and returns true; the second finds the channel already
        // disabled and returns false.
        assertTrue(MessageUtils.setEnable(a, false));
        assertFalse(MessageUtils.setEnable(a, false));

        assertEquals("b" + KEY, MessageUtils.getMessageTypeInfo(type).get("channels"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(typeId, "msg_type");
        // The stored channels becomes the remaining id with no surrounding commas, and channelname
        // becomes the remaining name.
        assertEquals(String.valueOf(b), stored.getString("channels"));
        assertEquals("b" + KEY, stored.getString("channelname"));
    }
}
