package kd.bos.workflow.engine.impl.persistence.deploy;

/**
 * Cached extra information of a process definition: the id of its info row and its revision.
 */
public class ProcessDefinitionInfoCacheObject {

	protected Long id;
	/**
	 * Revision is 0 until it is set.
	 */
	protected int revision;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}
}
