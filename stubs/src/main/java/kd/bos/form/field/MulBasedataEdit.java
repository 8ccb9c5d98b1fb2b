// Stand-in for the host platform: a multi base-data field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
