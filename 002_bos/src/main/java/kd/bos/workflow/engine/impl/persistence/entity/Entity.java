package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An engine entity: an id, its row as a DynamicObject, and the state flags the managers keep.
 */
public interface Entity {

	Long getId();

	void setId(Long id);

	/**
	 * The inserted, updated and deleted flags are separate booleans, so more than one can be set
	 * at once. Nothing here keeps them exclusive.
	 */
	boolean isInserted();

	void setInserted(boolean inserted);

	boolean isUpdated();

	void setUpdated(boolean updated);

	boolean isDeleted();

	void setDeleted(boolean deleted);

	/** The values that tell whether the entity changed; null when not tracked. */
	Object getPersistentState();

	DynamicObject getDynamicObject();

	Date getCreateDate();

	void setCreateDate(Date createDate);

	Date getModifyDate();

	void setModifyDate(Date modifyDate);

}
