/*
 * Carries one SMS request as a serializable bean. Unlike the lists in EmailInfo, phone has no
 * default and stays null until it is set.
 */
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

/**
 * 一条短信：内容、接收号码、签名与国家码
 */
public class ShortMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    /**
     * A single message text goes with every number in this list.
     */
    private List<String> phone;
    private String signature;
    private String countryCode;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<String> getPhone() { return phone; }
    public void setPhone(List<String> phone) { this.phone = phone; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
}
