package kd.bos.workflow.bpmn.model.deploy;

import java.io.Serializable;

public class DeployModel implements Serializable {
}
