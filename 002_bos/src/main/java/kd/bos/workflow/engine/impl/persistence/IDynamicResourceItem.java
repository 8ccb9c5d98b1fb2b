package kd.bos.workflow.engine.impl.persistence;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A dynamic resource of a process instance (running or historic): its type and its content.
 */
public interface IDynamicResourceItem {

	/**
	 * The type tells what kind of resource it is. The content is localized.
	 */
	String getType();

	ILocaleString getContent();

}
