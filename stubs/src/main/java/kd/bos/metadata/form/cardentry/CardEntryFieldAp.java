// Stand-in for the host platform: a card entry field's place.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryFieldAp;

public class CardEntryFieldAp extends EntryFieldAp {
}
