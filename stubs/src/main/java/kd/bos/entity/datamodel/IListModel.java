// Stand-in for the host platform: the model of an open list (what it lists).
package kd.bos.entity.datamodel;

public interface IListModel {
    /** The entity whose rows the list shows. */
    String getEntityId();
}
