package kd.bos.workflow.engine.impl.persistence.entity.runtime;



public class PathJson {
}
