// Stand-in for the host platform: an entry field's place.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
