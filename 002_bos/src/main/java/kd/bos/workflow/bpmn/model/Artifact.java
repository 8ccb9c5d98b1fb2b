/*
 * Makes every artifact subclass supply a clone typed as Artifact.
 */
package kd.bos.workflow.bpmn.model;

public abstract class Artifact extends BaseElement {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract Artifact clone();
}
