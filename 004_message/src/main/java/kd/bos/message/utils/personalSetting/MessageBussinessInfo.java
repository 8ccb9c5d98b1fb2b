package kd.bos.message.utils.personalSetting;

public class MessageBussinessInfo {
}
