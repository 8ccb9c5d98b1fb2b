/*
 * Serializable holder that bundles what a scheme import needs: the name and number the user
 * entered, the source file name, the import mode, the JSON content, the node diff result, the
 * synchronised scheme's word-entry id and whether to overwrite the summary configuration. It
 * stores and returns each value as given, with no validation or defaults. Because diffResult is
 * not transient, serializing an instance needs ProcessDiffResult to be serializable too.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

public class ImportSchemeParameter implements Serializable {

    private static final long serialVersionUID = -4318082715920336704L;
    
    /** 用户输入的方案名称信息 */
    private String name;
    
    /** 用户输入的方案编码信息 */
    private String number;
    
    /** 文件名称 */
    private String filename;
    
    /** 导入方式 */
    private ImportType importType;
    
    /** 导入的json内容 */
    private String schemeContent;
    
    /** 差异结果 */
    private ProcessDiffResult diffResult;
    
    /** 同步方案的同名词条id */
    private String syncResWordsId;
    
    /** 是否覆盖审批摘要配置 */
    private Boolean isCoverSummaryCfg;
    
    /**
     * Every field starts as null, including importType, which is not defaulted to DONOTHING here.
     */
    public ImportSchemeParameter() {}
    
    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public ProcessDiffResult getDiffResult() {
        return diffResult;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public String getSyncResWordsId() {
        return syncResWordsId;
    }

    public void setSyncResWordsId(String syncResWordsId) {
        this.syncResWordsId = syncResWordsId;
    }

    /**
     * Returns the Boolean wrapper, so it is null until set, and unboxing it into a boolean then
     * throws a NullPointerException.
     */
    public Boolean isCoverSummaryCfg() {
        return isCoverSummaryCfg;
    }

    public void setCoverSummaryCfg(Boolean isCoverSummaryCfg) {
        this.isCoverSummaryCfg = isCoverSummaryCfg;
    }

}
