// Stand-in for the host platform: an entity (the head or an entry) in entity metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

public class Entity extends EntityItem<Entity> {
    private final List<Operation> operations = new ArrayList<>();

    public List<Operation> getOperations() { return operations; }
}
