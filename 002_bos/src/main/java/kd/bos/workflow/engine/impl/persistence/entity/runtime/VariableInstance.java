/*
 * Minimal read and write view of a named variable with its value and type tag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 流程变量：名称与值。
 */
public interface VariableInstance {

    String getName();

    void setName(String name);

    Object getValue();

    void setValue(Object value);

    String getType();
}
