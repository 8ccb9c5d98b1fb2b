package kd.bos.message.api;

public interface IMessageService {
}
