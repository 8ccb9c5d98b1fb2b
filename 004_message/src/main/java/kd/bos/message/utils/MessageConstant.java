/*
 * Holds resource project names used by the message module.
 */
package kd.bos.message.utils;

public final class MessageConstant {
	
	public static final String MESSAGEFORMPLUGIN = "bos-message-formplugin";
	
	public static final String MSERVICEMESSAGE = "bos-mservice-message";
	
}
