// Stand-in for the host platform: a tree entry grid control.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
