package kd.bos.workflow.engine.impl.persistence;

/**
 * An execution that counts its related entities (tasks).
 */
public interface CountingExecutionEntity {

	/**
	 * Counts are kept only when this flag is on. The entity managers also require the engine-wide
	 * switch.
	 */
	boolean isCountEnabled();

	/**
	 * The number of tasks counted for the execution.
	 */
	int getTaskCount();

	void setTaskCount(int taskCount);

}
