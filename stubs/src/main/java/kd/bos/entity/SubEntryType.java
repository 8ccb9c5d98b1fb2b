// Stand-in for the host platform: the type of an entry below an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType(String name) {
        super(name);
    }
}
