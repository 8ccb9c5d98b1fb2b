package kd.bos.workflow.bpmn.model.deploy;

import java.io.Serializable;

public class ExportScheme implements Serializable {
}
