// Stand-in for the host platform: the list grid container.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
}
