// Stand-in for the host platform: a stored form design (its XML).
package kd.bos.metadata.form;

public class DesignFormMeta {
    private String id;
    private String number;
    private String dataXml;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getDataXml() { return dataXml; }
    public void setDataXml(String dataXml) { this.dataXml = dataXml; }
}
