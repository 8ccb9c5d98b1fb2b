// Stand-in for the host platform: an image control.
package kd.bos.form.control;

public class Image extends Control {
    public String getUrl() { return (String) getProperty("url"); }
    public void setUrl(String url) { setProperty("url", url); }
}
