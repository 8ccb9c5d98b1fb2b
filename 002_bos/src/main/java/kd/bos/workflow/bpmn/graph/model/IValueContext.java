package kd.bos.workflow.bpmn.graph.model;

/**
 * Where the designer looks up values a default value refers to: the process settings and the
 * current node's settings, by property path ("entraBill", "billSetting.formKey").
 */
public interface IValueContext {

	/**
	 * JsonValueContext gives null for a path with nothing at it.
	 */
	Object getProcessValue(String path);

	Object getNodeValue(String path);

}
