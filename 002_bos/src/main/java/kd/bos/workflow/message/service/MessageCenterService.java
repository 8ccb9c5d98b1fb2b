package kd.bos.workflow.message.service;

public interface MessageCenterService {
}
