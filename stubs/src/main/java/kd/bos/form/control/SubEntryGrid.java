// Stand-in for the host platform: a sub entry grid control.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
