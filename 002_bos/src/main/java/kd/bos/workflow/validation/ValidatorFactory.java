/*
 * Builds runtime validators for process description data, one factory method per element kind.
 * Each method creates a new validator object, asks a new ValidatorSetFactory for the matching set
 * of checks, registers that set with addValidatorSet and returns the validator. Nothing is cached
 * or shared, so every call yields an independent validator, and callers pick the method matching
 * the element type they are about to check.
 */
package kd.bos.workflow.validation;

import kd.bos.workflow.validation.validator.ValidatorSetFactory;

/**
 * 运行态流程描述数据验证工厂类
 */
public class ValidatorFactory 
{

	/**
	 * 获取主流程验证器
	 * @return
	 */
	public ExecMainProcessValidator createMainProcessValidator() {
		// The main process gets its own validator class; the element methods use
		// ExecBaseElementValidatorImpl, and only createDataValidator uses ExecDataValidatorImpl.
		ExecMainProcessValidatorImpl processValidator = new ExecMainProcessValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createMainProcessValidatorSet());
		return processValidator;
	}

	/**
	 * 获取开始节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createStartSignalEventValidator() {
		// Covers the signal start event; the end event validator is built separately by
		// createEndNoneEventValidator.
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createStartSignalEventValidatorSet());
		return elementValidator;
	}

	/**
	 * 获取流线验证器
	 * @return
	 */
	public Object createSequenceFlowValidator(){
		// Declared to return Object although it builds the same ExecBaseElementValidatorImpl as
		// the other element methods, so callers must cast before using it as an element validator.
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createSequenceFlowValidatorSet());
		return elementValidator;
	}

	/**
	 * 获取人工节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createUserTaskValidator() {
		// User tasks get their own set; BillTask nodes have a separate method further down with a
		// set of their own.
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createUserTaskValidatorSet());
		return elementValidator;
	}
	
	/**
	 * 获取等待节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createWaitTaskValidator() {
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createWaitTaskValidatorSet());
		return elementValidator;
	}

	/**
	 * 获取自动节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createAutoTaskValidator() {
		ExecBaseElementValidatorImpl processValidator = new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createAutoTaskValidatorSet());
		return processValidator;
	}

	/**
	 * 获取处理人审批节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createAuditTaskValidator() {
		ExecBaseElementValidatorImpl processValidator = new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createAuditTaskValidatorSet());
		return processValidator;
	}


	/**
	 * 共享审批节点验证器
	 */

	public ExecBaseElementValidator createSSCApproveTaskValidator(){
		// Shared-service approve and image-upload nodes each get a distinct set rather than the
		// audit or user task set.
		ExecBaseElementValidatorImpl processValidator=new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createSSCApproveTaskValidatorSet());
		return processValidator;
	}


	/**
	 * 影像上传节点验证器
	 */

	public ExecBaseElementValidator createSSCImageUploadValidator(){
		ExecBaseElementValidatorImpl processValidator=new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createSSCImageUploadValidatorSet());
		return processValidator;
	}
	 

	/**
	 * 获取错误边界节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createBoundaryErrorEventValidator() {
		// Among these methods only the error boundary kind has a factory method; compensation
		// boundaries show up only in BaseElementValidatorImpl's outgoing-flow check.
		ExecBaseElementValidatorImpl processValidator = new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createBoundaryErrorEventValidatorSet());
		return processValidator;
	}

	/**
	 * 获取结束节点验证器
	 * @return
	 */
	public ExecBaseElementValidator createEndNoneEventValidator() {
		ExecBaseElementValidatorImpl processValidator = new ExecBaseElementValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createEndNoneEventValidatorSet());
		return processValidator;
	}

	/**
	 * 获取数据验证器
	 * @return
	 */
	public ExecDataValidator createDataValidator() {
		// Returned as ExecDataValidator, a different type from the element validators returned by
		// the other methods.
		ExecDataValidatorImpl processValidator = new ExecDataValidatorImpl();
		processValidator.addValidatorSet(new ValidatorSetFactory().createDataValidatorSet());
		return processValidator;
	}

	/**
	 * 获取子流程验证器
	 * @return
	 */
	public ExecBaseElementValidator createCallActivityValidator() {
		// Sub-process nodes get their own set; BillTaskValidator also reuses CallActivityValidator
		// for a bill task's embedded call activity.
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createCallActivityValidatorSet());
		return elementValidator;
	}

	/**
	 * 获取基本要件验证器
	 * @return
	 */	
	public ExecBaseElementValidator createBasicValidator() {
		// Each factory method adds exactly one set, so the basic checks live in a validator
		// separate from the per-type ones.
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createBasicValidatorSet());
		return elementValidator;
	}

	/**
	 * 获取BillTask验证器
	 * @return
	 */
	public ExecBaseElementValidator createBillTaskValidator() {
		ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
		elementValidator.addValidatorSet(new ValidatorSetFactory().createBillTaskValidatorSet());
		return elementValidator;
	}
}
