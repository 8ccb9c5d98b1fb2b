package kd.bos.workflow.message.service.impl;

public class MessageCenterServiceImpl {
}
