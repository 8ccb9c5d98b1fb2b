package kd.bos.message.utils;

public enum MessageEventType {

	/**
	 * The number is matched against the "event" field of listener configs, so it must stay as
	 * stored.
	 */
	SUBSCRIBESUCCESSRESULT ("消息推送成功结果订阅","successOfSendMsg"),
	SUBSCRIBEFAILRESULT ("消息推送失败结果订阅","failOfSendMsg"),
	INTERVENEMSGSSEND ("业务干预消息推送","bizInterveneSendMsg"),
	CALCULATEMESSAGECONTENT("业务插件计算消息内容","calculateMessageContent");
	
	private String name ;
	private String number;
	
	private MessageEventType(String name,String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}
	
	public String getNumber() {
		return number;
	}
}
