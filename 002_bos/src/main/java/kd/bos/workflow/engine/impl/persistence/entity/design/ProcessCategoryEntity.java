/*
 * Declares the accessors of a process category: a number, name and description, an owning
 * application, creator and modifier ids, and a parent id and a leaf flag that place the category
 * in a tree.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public interface ProcessCategoryEntity extends Entity {
    String getNumber();
    void setNumber(String number);
    /**
     * The leaf flag is a boxed Boolean, so it can also be left unset.
     */
    Boolean isLeaf();
    void setLeaf(Boolean isLeaf);
    Long getParentId();
    void setParentId(Long parentId);
    String getName();
    void setName(String name);
    String getDescription();
    void setDescription(String description);
    String getApplicationId();
    void setApplicationId(String applicationid);
    Long getCreatorId();
    void setCreatorId(Long creatorId);
    Long getModifierId();
    void setModifierId(Long modifierId);
}
