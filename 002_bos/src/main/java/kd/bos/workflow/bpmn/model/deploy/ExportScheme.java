package kd.bos.workflow.bpmn.model.deploy;

import java.io.Serializable;

import kd.bos.dataentity.serialization.DcBinder;

/**
 * 导出的流程方案包
 */
public class ExportScheme implements Serializable {

	/**
	 * Fixed at 1; changing it makes earlier serialized scheme packages fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Binds the document's root element to this class for the deploy file serializer.
	 */
	public static DcBinder getDCBinder() {
		return new DcBinder(ExportScheme.class);
	}

}
