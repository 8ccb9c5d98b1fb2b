// Stand-in for the host platform: a multi-select drop-down control.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
