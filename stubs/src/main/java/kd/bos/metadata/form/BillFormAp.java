// Stand-in for the host platform: a bill form's root place (with its mobile layout).
package kd.bos.metadata.form;

public class BillFormAp extends ControlAp<BillFormAp> {
    private FormMetadata mobMeta;

    /** The mobile layout of the bill; null when it has none. */
    public FormMetadata getMobMeta() { return mobMeta; }
    public void setMobMeta(FormMetadata mobMeta) { this.mobMeta = mobMeta; }
}
