// Stand-in for the host platform: an HTML control.
package kd.bos.form.control;

public class Html extends Control {
    /** Sets the HTML content (the host's own spelling). */
    public void setConent(String content) { setProperty("content", content); }
    public String getConent() { return (String) getProperty("content"); }
}
