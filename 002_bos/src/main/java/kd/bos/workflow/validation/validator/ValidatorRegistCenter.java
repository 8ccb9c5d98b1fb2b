/*
 * Resolves a string element type to a validator built by a fresh ValidatorFactory. The validator
 * comes back as a plain Object, so each caller must cast it to the type it expects; unrecognised
 * types give null.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.ValidatorFactory;

public class ValidatorRegistCenter {
    public static Object getValidatorByType(String validatorType){
        // A switch on a String throws NullPointerException when validatorType is null, so callers
        // must pass a non-null type.
        switch (validatorType){
            case "process":
                return new ValidatorFactory().createMainProcessValidator();

            case "StartSignalEvent":
                return new ValidatorFactory().createStartSignalEventValidator();

            case "SequenceFlow":
                return new ValidatorFactory().createSequenceFlowValidator();

            case "UserTask":
                return new ValidatorFactory().createUserTaskValidator();

            case "AutoTask":
                return new ValidatorFactory().createAutoTaskValidator();

            case "WaitTask":
                return new ValidatorFactory().createWaitTaskValidator();

            // Both labels fall through to the same audit task validator, as do the two image
            // upload labels below.
            case "YunzhijiaTask":
            case "AuditTask":
                return new ValidatorFactory().createAuditTaskValidator();

            case "SSCApprove":
                return new ValidatorFactory().createSSCApproveTaskValidator();

            case "SSCImageUpload":
            case "SSCImageUploadNew":
                return new ValidatorFactory().createSSCImageUploadValidator();

            case "BoundaryErrorEvent":
                return new ValidatorFactory().createBoundaryErrorEventValidator();

            case "EndNoneEvent":
                return new ValidatorFactory().createEndNoneEventValidator();

            case "data":
                return new ValidatorFactory().createDataValidator();

            case "CallActivity":
                return new ValidatorFactory().createCallActivityValidator();
            case "BillTask":
                return new ValidatorFactory().createBillTaskValidator();

            // Matching is exact and case-sensitive, so any other type, including a differently
            // cased one, yields null rather than an exception.
            default:
            	
                return null;
        }
    }
}
