package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * 邮件渠道：待办与消息按收件人（bos_user.email，无用户时取参数 email）发邮件；渠道未启用时不发。
 */
public class EmailServiceHandler extends AbstractMessageServiceHandler {

    public static final String TYPE = "email";

    @Override
    public void createToDo(MessageContext ctx, ToDoInfo info) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        MessageServiceUtil.updateToDoMsgContent(config, info);
        // 按收件人语言拆分，每种语言一封
        for (ToDoInfo todo : YunzhijiaToDoUtil.rebuildToDoInfo(info)) {
            send(todo.getTitle(), todo.getContent(), MessageUtils.getPhonesEmailAddressByParams(todo, null, TYPE), true);
        }
    }

    @Override
    public void dealToDo(MessageContext ctx, ToDoInfo info) {
        // 处理待办不发邮件
    }

    @Override
    public void deleteToDo(MessageContext ctx, ToDoInfo info) {
        // 删除待办不发邮件
    }

    @Override
    public void sendMessage(MessageContext ctx, MessageInfo message) {
        if (!WfConfigurationUtil.isEnabled(TYPE)) {
            return;
        }
        // The steps run in this order: refresh the content from config, wrap the content for
        // email, then split the message.
        MessageServiceUtil.updateToDoMsgContent(config, message);
        MessageUtils.wrapMessageContent(message, TYPE);
        for (MessageInfo m : YunzhijiaToDoUtil.rebuildMessage(message)) {
            send(m.getTitle(), m.getContent(), MessageUtils.getPhonesEmailAddressByParams(null, m, TYPE), false);
        }
    }

    private void send(String title, String content, List<String> receivers, boolean todo) {
        EmailInfo email = new EmailInfo();
        email.setTitle(title);
        email.setContent(content);
        email.setReceiver(receivers);
        Map<String, Object> res = EmailHandler.sendEmail(email);
        if (!(Boolean) res.get("result")) {
            throw new WFMessageServiceException(null, todo ? WFErrorCode.emailSendTodoError() : WFErrorCode.emailSendMsgError(),
                String.valueOf(res.get("description")));
        }
    }
}
