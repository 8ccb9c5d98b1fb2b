// Stand-in for the host platform: a radio field.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<RadioField> {
    private String group;
    private String items;

    /** The radio group (field key) this option belongs to. */
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    /** The value this option stands for. */
    public String getItems() { return items; }
    public void setItems(String items) { this.items = items; }
}
