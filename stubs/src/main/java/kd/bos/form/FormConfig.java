// Stand-in for the host platform: a form's configuration.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private LocaleString caption;

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
}
