// Stand-in for the host platform: a card entry's place.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

public class CardEntryAp extends EntryAp {
}
