/*
 * Runs a GreenMail SMTP server on a dynamic port with one login, points the email channel record
 * at it, and sends message-centre messages to a user saved with a known address. One test checks
 * the delivered mail and the success log. The other points the channel at a port that was just
 * freed, so nothing listens there, and checks that the fail log names that port. Both tests share
 * the one email channel record, so each calls emailChannel before sending, and the after-all hook
 * disables the channel again.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.handler.EmailServiceHandler;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The e-mail channel: a message-centre message reaches the receiver's mailbox over SMTP; a dead server is logged as a failed send. */
class EmailHandlerTest {
    /**
     * Random suffix in the mailer login, user number, addresses and titles, so each run's data and
     * mails can be told apart.
     */
    private static final String KEY = UUID.randomUUID().toString().replace("-", "").substring(0, 8);

    /**
     * The GreenMail user's address, login and password are the same values emailChannel writes
     * into the channel.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
        .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer" + KEY + "@example.org", "mailer" + KEY, "pw"));

    /**
     * Id of the receiver saved in boot and the only target of every send.
     */
    private static long user;

    @BeforeAll
    static void boot() {
        Launcher.boot();
        user = ID.genLongId();
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
        u.set("id", user);
        u.set("number", "mailuser" + KEY);
        u.set("email", "to" + KEY + "@example.org");
        u.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{u});
    }

    @AfterAll
    static void switchOff() {
        // Port 0 with enable false switches the shared email channel off once all tests have run.
        emailChannel(0, false);
    }

    /** The one "email" channel, pointed at the given SMTP port. */
    private static void emailChannel(int port) {
        emailChannel(port, true);
    }

    private static void emailChannel(int port, boolean enable) {
        // An existing channel numbered email is reused and overwritten; a new one with a generated
        // id is created only when none exists.
        DynamicObject ch = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,serviceclass,enable,logenable,smtphost,smtpport,"
            + "username,password,fromaccount,fromusername,tls", new QFilter[]{new QFilter("number", "=", "email")});
        if (ch == null) {
            ch = BusinessDataServiceHelper.newDynamicObject("msg_channel");
            ch.set("id", ID.genLongId());
            ch.set("number", "email");
            ch.set("name", "email");
        }
        ch.set("serviceclass", EmailServiceHandler.class.getName());
        ch.set("enable", enable);
        ch.set("logenable", true);
        ch.set("smtphost", "localhost");
        ch.set("smtpport", String.valueOf(port));
        ch.set("username", "mailer" + KEY);
        ch.set("password", Encrypters.encode("pw")); // stored as the channel screen stores it
        ch.set("fromaccount", "mailer" + KEY + "@example.org");
        ch.set("fromusername", "Workflow");
        SaveServiceHelper.save(new DynamicObject[]{ch});
        // The cached email channel info is refreshed after each save, before any message goes
        // through it; the flag passed is the negation of enable.
        MsgServiceCache.refreshMsgChannelCacheInfo("email", !enable);
    }

    private static Long send(String title) {
        MessageInfo m = new MessageInfo();
        m.setTitle(title);
        m.setContent("body of " + title);
        m.setUserIds(List.of(user));
        // The notify type matches the channel number that emailChannel writes.
        m.setNotifyType("email");
        m.setType("message");
        return MessageCenterServiceHelper.sendMessage(m);
    }

    /**
     * This entity holds send logs for both outcomes here, with state success or fail; the row is
     * found by the message id inside msginfo, and get throws if none was written.
     */
    private static DynamicObject sendLog(Long messageId) {
        return QueryServiceHelper.query("wf_msg_failmessage", "state,failreason,msginfo", new QFilter[]{new QFilter("channel", "=", "email")})
            .stream().filter(l -> l.getString("msginfo").contains(String.valueOf(messageId))).findFirst().get();
    }

    @Test
    void messageIsMailedToTheReceiversAddress() throws Exception {
        emailChannel(mail.getSmtp().getPort());
        Long id = send("mail " + KEY);

        // Waits up to five seconds for one mail, which allows for delivery finishing after
        // sendMessage returns.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage got = mail.getReceivedMessages()[0];
        assertEquals("mail " + KEY, got.getSubject());
        assertEquals("to" + KEY + "@example.org", got.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(got).contains("body of mail " + KEY));
        assertEquals("success", sendLog(id).getString("state"));
    }

    @Test
    void unreachableMailServerIsLoggedAsFailedSend() throws Exception {
        int dead;
        // Binding port 0 takes a free port, and the try block closes the socket, so nothing
        // listens there when the channel tries to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        emailChannel(dead);
        Long id = send("lost " + KEY);

        DynamicObject log = sendLog(id);
        assertEquals("fail", log.getString("state"));
        // The failure reason must contain the dead port number; the reason itself serves as the
        // assertion message.
        assertTrue(log.getString("failreason").contains(String.valueOf(dead)), log.getString("failreason"));
    }
}
