// Stand-in for the host platform: a rich text control.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public String getText() { return (String) getProperty("text"); }
    public void setText(String text) { setProperty("text", text); }
}
