// Stand-in for the host platform: a radio group field (holds the chosen value).
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<RadioGroupField> {
}
