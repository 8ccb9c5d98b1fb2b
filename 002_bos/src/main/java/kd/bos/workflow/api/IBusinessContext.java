package kd.bos.workflow.api;

/**
 * 业务操作的上下文，撤回等判断时交给流程插件。
 */
public interface IBusinessContext {

}
