/*
 * Builds named validator sets, each holding newly created validators for one kind of process
 * element or for the process data. Each method constructs a set with a name from
 * ValidatorSetNames, adds its validators and returns it. Every call therefore yields a fresh set
 * and fresh validator instances that share nothing with earlier calls. Most sets are a
 * BaseElementValidatorSet holding a single validator, while the main process and data sets use
 * their own set types. The class keeps no fields, so its methods can be called in any order.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.validator.impl.AuditTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoTaskValidator;
import kd.bos.workflow.validation.validator.impl.BasicValidator;
import kd.bos.workflow.validation.validator.impl.BillOperationValidator;
import kd.bos.workflow.validation.validator.impl.BillSummaryValidator;
import kd.bos.workflow.validation.validator.impl.BillValidator;
import kd.bos.workflow.validation.validator.impl.BoundaryEventValidator;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.ConditionalRuleValidator;
import kd.bos.workflow.validation.validator.impl.EndEventValidator;
import kd.bos.workflow.validation.validator.impl.ExtItfValidator;
import kd.bos.workflow.validation.validator.impl.KScriptValidator;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;
import kd.bos.workflow.validation.validator.impl.OrgValidator;
import kd.bos.workflow.validation.validator.impl.RoleValidator;
import kd.bos.workflow.validation.validator.impl.SSCApproveTaskValidator;
import kd.bos.workflow.validation.validator.impl.SSCImageUploadValidator;
import kd.bos.workflow.validation.validator.impl.SequenceflowValidator;
import kd.bos.workflow.validation.validator.impl.StartEventValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.impl.UserValidator;
import kd.bos.workflow.validation.validator.impl.WaitTaskValidator;

public class ValidatorSetFactory {
    /**
     * The process-level set is typed MainProcessValidatorSet, so callers receive that type rather
     * than the element-level BaseElementValidatorSet returned by most other methods.
     */
    public MainProcessValidatorSet createMainProcessValidatorSet() {
        MainProcessValidatorSet validatorSet = new MainProcessValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_PROCESS);

        validatorSet.addValidator(new MainProcessValidator());

        return validatorSet;
    }

    /**
     * Each factory method only assembles a set and never runs it, so validation happens only when
     * a caller later uses the returned set.
     */
    public BaseElementValidatorSet createStartSignalEventValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);

        validatorSet.addValidator(new StartEventValidator());

        return validatorSet;
    }

    public BaseElementValidatorSet createSequenceFlowValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);

        validatorSet.addValidator(new SequenceflowValidator());

        return validatorSet;
    }

    /**
     * Element sets such as this one wrap exactly one validator; to check more rules for this
     * element kind, add further validators here before returning.
     */
    public BaseElementValidatorSet createUserTaskValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_USERTASK);

        validatorSet.addValidator(new UserTaskValidator());

        return validatorSet;
    }

    public BaseElementValidatorSet createAutoTaskValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUTOTASK);

        validatorSet.addValidator(new AutoTaskValidator());

        return validatorSet;
    }

    public BaseElementValidatorSet createAuditTaskValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUDITTASK);

        validatorSet.addValidator(new AuditTaskValidator());

        return validatorSet;
    }

    /**
     * Shared-service approve tasks and image upload tasks each get a set of their own, separate
     * from the audit task set.
     */
    public BaseElementValidatorSet createSSCApproveTaskValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCAPPROVETASK);

        validatorSet.addValidator(new SSCApproveTaskValidator());

        return validatorSet;
    }

    public BaseElementValidatorSet createSSCImageUploadValidatorSet(){
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCIMAGEUPLOAD);

        validatorSet.addValidator(new SSCImageUploadValidator());

        return validatorSet;
    }

    public BaseElementValidatorSet createWaitTaskValidatorSet(){
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_WAITTASK);

        validatorSet.addValidator(new WaitTaskValidator());

        return validatorSet;
    }



    public BaseElementValidatorSet createBoundaryErrorEventValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);

        validatorSet.addValidator(new BoundaryEventValidator());

        return validatorSet;
    }



    public BaseElementValidatorSet createEndNoneEventValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);

        validatorSet.addValidator(new EndEventValidator());

        return validatorSet;
    }

    /**
     * Unlike the element sets, the data set gathers nine validators, added in the order written
     * here. It holds one instance each of the bill, bill operation, external interface, bill
     * summary, role, user, script, organisation and conditional rule validator classes.
     */
    public DataValidatorSet createDataValidatorSet(){
        DataValidatorSet validatorSet = new DataValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_DATA);

        validatorSet.addValidator(new BillValidator());

        validatorSet.addValidator(new BillOperationValidator());

        validatorSet.addValidator(new ExtItfValidator());

        validatorSet.addValidator(new BillSummaryValidator());

        validatorSet.addValidator(new RoleValidator());

        validatorSet.addValidator(new UserValidator());

        validatorSet.addValidator(new KScriptValidator());

        validatorSet.addValidator(new OrgValidator());

        validatorSet.addValidator(new ConditionalRuleValidator());

        return validatorSet;
    }


    public BaseElementValidatorSet createCallActivityValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_CALLACTIVITY);

        validatorSet.addValidator(new CallActivityValidator());

        return validatorSet;
    }
    /**
     * 基本字段校验
     */
    public BaseElementValidatorSet createBasicValidatorSet() {
        // Basic field checks form a named set of their own, built from a single BasicValidator.
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BASIC);
        validatorSet.addValidator(new BasicValidator());
        return validatorSet;
    }
    
    /**
     * 单据任务校验
     */
    public BaseElementValidatorSet createBillTaskValidatorSet() {
        BaseElementValidatorSet validatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BILLTASK);
        // BillTaskValidator has no import from the impl package, unlike every other validator
        // here, so it is resolved from this class's own package.
        validatorSet.addValidator(new BillTaskValidator());
        return validatorSet;
    }

}
