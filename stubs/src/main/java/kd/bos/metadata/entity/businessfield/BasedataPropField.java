// Stand-in for the host platform: a field showing a property of a base-data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<BasedataPropField> {
    private String refBaseFieldId;

    /** The id of the base-data field this field reads from. */
    public String getRefBaseFieldId() { return refBaseFieldId; }
    public void setRefBaseFieldId(String refBaseFieldId) { this.refBaseFieldId = refBaseFieldId; }
}
