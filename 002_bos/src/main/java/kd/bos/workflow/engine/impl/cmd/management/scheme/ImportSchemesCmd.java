/*
 * Imports a batch of exported processes and schemes. Each parameter marked DONOTHING is skipped.
 * For every other parameter, its scheme content is deserialized into an ExportScheme and passed,
 * together with the parameter, to ImportSchemeCmd, which runs in this same context. Only for COVER
 * imports are the validation errors under "validateResults" parsed and collected into the returned
 * list. After the loop, one operation log entry records the number of imported entries and their
 * "name[number]" labels.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * 导入流程及方案
 */
public class ImportSchemesCmd implements Command<List<ValidationError>> {

    private Log log = LogFactory.getLog(this.getClass());

    private List<ImportSchemeParameter> parameters;

    public ImportSchemesCmd(List<ImportSchemeParameter> parameters) {
        this.parameters = parameters;
    }

    @Override
    public List<ValidationError> execute(CommandContext commandContext) {
        // A null or empty list is rejected before anything is logged or imported.
        if (parameters == null || parameters.isEmpty()) {
            throw new WFIllegalArgumentException(ResManager.loadKDString("导入方案需要的参数parameters为null!", "ImportSchemesCmd_1", "bos-wf-engine"));
        }

        StringBuilder sb = new StringBuilder();
        ExportScheme exportScheme = null;
        // One serializer, built on ExportScheme's binder, is configured once and reused for every
        // parameter.
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        int count = 0;
        List<ValidationError> processValidateResults = new ArrayList<>();
        for (ImportSchemeParameter parameter : parameters) {
            // Skipped parameters are not counted and do not appear in the log text.
            if (ImportType.DONOTHING == parameter.getImportType()) {
                log.info(String.format("%s 方案文件不导入", parameter.getFilename()));
                continue;
            }

            boolean isCover = ImportType.COVER == parameter.getImportType();
            // The cast expects the content to deserialize to an ExportScheme.
            exportScheme = (ExportScheme) serializer.deserializeFromString(parameter.getSchemeContent(), null);
            //执行导入，并取得校验信息
            Map<String, Object> validateInformation = new ImportSchemeCmd(exportScheme, parameter).execute(commandContext);
            //仅用于覆盖的情况下用！
            if (isCover && validateInformation != null && !validateInformation.isEmpty()) {
                Object validateObject = validateInformation.get("validateResults");
                if (validateObject != null) {
                    // The stored value's string form is parsed as a JSON list of ValidationError.
                    List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(validateObject.toString(), ValidationError.class);
                    processValidateResults.addAll(validateResults);
                }
            }
            // Example: name "Leave" and number "P01" append "Leave[P01] ", so the log text ends
            // with a space.
            sb.append(parameter.getName()).append('[').append(parameter.getNumber()).append("] ");
            count++;
        }

        WfUtils.addLog("wf_processdefinition",
                ResManager.loadKDString("导入流程及方案", "ImportSchemesCmd_2", "bos-wf-engine"),
                String.format(ResManager.loadKDString("共导入 %s 个流程(及方案): %s", "ImportSchemesCmd_3", "bos-wf-engine"), count, sb.toString()));
        // When no COVER import is present, or none reports results, the returned list is empty
        // rather than null.
        return processValidateResults;
    }

}
