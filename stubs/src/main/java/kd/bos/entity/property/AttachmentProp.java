// Stand-in for the host platform: an attachment field.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    private static final long serialVersionUID = 1L;
}
