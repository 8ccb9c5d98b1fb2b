/*
 * Holds the string names given to validator sets: one constant per validated element kind, plus
 * names for the process, data and basic-field checks. ValidatorSetFactory passes these names in as
 * it builds each set.
 */
package kd.bos.workflow.validation.validator;

public final class ValidatorSetNames {
    public static final String ACTIVITI_EXECUTABLE_PROCESS = "activiti-executable-process";

    public static final String ACTIVITI_VALIDATE_PROCESS = "activiti-validate-process";

    public static final String ACTIVITI_VALIDATE_USERTASK = "activiti-validate-usertask";

    public static final String ACTIVITI_VALIDATE_AUTOTASK = "activiti-validate-autotask";

    public static final String ACTIVITI_VALIDATE_AUDITTASK = "activiti-validate-audittask";

    public static final String ACTIVITI_VALIDATE_SSCAPPROVETASK="activiti-validate-sscapprovetask";

    public static final String ACTIVITI_VALIDATE_SSCIMAGEUPLOAD="activiti-validate-sscimageupload";

    public static final String ACTIVITI_VALIDATE_WAITTASK="activiti-validate-waittask";

    /**
     * This name labels the multi-validator data set rather than a single element kind.
     */
    public static final String ACTIVITI_VALIDATE_DATA = "activiti-validate-data";

    public static final String ACTIVITI_VALIDATE_STARTSIGNALEVENT = "activiti-validate-startsignalevent";

    public static final String ACTIVITI_VALIDATE_SEQUENCEFLOW = "activiti-validate-sequenceflow";

    public static final String ACTIVITI_VALIDATE_ENDNONEEVENT = "activiti-validate-endnoneevent";

    public static final String ACTIVITI_VALIDATE_CALLACTIVITY = "activiti-validate-callactivity";

    public static final String ACTIVITI_VALIDATE_BASIC = "activiti-validate-basic";
    public static final String ACTIVITI_VALIDATE_BILLTASK = "activiti-validate-billtask";



    /**
     * The private constructor, together with the final class, keeps this a constant holder that
     * cannot be instantiated or subclassed from outside.
     */
    private ValidatorSetNames() {
    }
}
