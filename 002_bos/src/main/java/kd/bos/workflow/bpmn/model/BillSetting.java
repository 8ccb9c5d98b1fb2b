/*
 * Carries the bill-page settings of a workflow node as a dynamic partial: PC and mobile page
 * attribute configs and form keys, the operations to run on save, submit and reject, a
 * field-modified flag and a list of page parameters. clone copies the strings and the flag
 * directly and hands the copy the very same attribute config lists. It rebuilds the page parameter
 * list from clones of the non-null entries. The submit and reject getters turn any value that
 * WfUtils.isEmpty judges empty into an empty string.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;

public class BillSetting extends BaseElement implements IDynamicPartial {
    private static final long serialVersionUID = 1L;
    private List<BillPageAttributeConfigEntity> pageAttrConfig;

    private List<BillPageAttributeConfigEntity> mobilePageAttrConfig;

    private boolean fieldModified;
    private String operationWhenSave;
    //任务提交时操作
    private String operationWhenSubmit;
    // 审批不通过操作
    private String operationWhenReject;

    private String formKey;

    private String mobilFormKey;

    protected List<PageParameter> pageParameter;

    /**
     * Returns a fixed key, so every instance reports the same partial type whatever its contents.
     */
    @Override
    public String getPartialType() {
        return "billSetting";
    }


    @Override
    public BillSetting clone() {
        BillSetting clone = new BillSetting();
        clone.setFieldModified(this.isFieldModified());
        clone.setOperationWhenSave(this.getOperationWhenSave());
        // These setters receive the original list objects, so editing a list through the copy also
        // changes it for the original.
        clone.setPageAttrConfig(this.getPageAttrConfig());
        clone.setMobilePageAttrConfig(this.getMobilePageAttrConfig());
        clone.setFormKey(this.getFormKey());
        clone.setMobilFormKey(this.getMobilFormKey());
        // The getters normalise empty values, so a null submit or reject operation on the source
        // arrives on the copy as an empty string.
        clone.setOperationWhenSubmit(this.getOperationWhenSubmit());
        clone.setOperationWhenReject(this.getOperationWhenReject());
        List<PageParameter> pageParametersClone = null;
        List<PageParameter> pageParameters = this.getPageParameter();
        // A null or empty source list still yields a new empty list, so the copy never holds a
        // null page parameter list.
        if (WfUtils.isEmptyForCollection(pageParameters)) {
            pageParametersClone = new ArrayList<PageParameter>(1);
        } else {
            pageParametersClone = new ArrayList<PageParameter>(pageParameters.size());
            for (PageParameter pageParameter : pageParameters) {
                // Null entries are dropped, so a source list of p1, null, p2 becomes a two-entry
                // copy holding clones of p1 and p2.
                if (null != pageParameter) {
                    pageParametersClone.add(pageParameter.clone());
                }
            }
        }
        clone.setPageParameter(pageParametersClone);
        
        return clone;
    }

    public List<BillPageAttributeConfigEntity> getPageAttrConfig() {
        return pageAttrConfig;
    }

    public void setPageAttrConfig(List<BillPageAttributeConfigEntity> pageAttrConfig) {
        this.pageAttrConfig = pageAttrConfig;
    }

    public List<BillPageAttributeConfigEntity> getMobilePageAttrConfig() {
        return mobilePageAttrConfig;
    }

    public void setMobilePageAttrConfig(List<BillPageAttributeConfigEntity> mobilePageAttrConfig) {
        this.mobilePageAttrConfig = mobilePageAttrConfig;
    }

    public String getOperationWhenSave() {
        return operationWhenSave;
    }

    public boolean isFieldModified() {
        return fieldModified;
    }

    public void setFieldModified(boolean fieldModified) {
        this.fieldModified = fieldModified;
    }

    public void setOperationWhenSave(String operationWhenSave) {
        this.operationWhenSave = operationWhenSave;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobilFormKey() {
        return mobilFormKey;
    }

    public void setMobilFormKey(String mobilFormKey) {
        this.mobilFormKey = mobilFormKey;
    }

    public void setOperationWhenSubmit(String operationWhenSubmit) {
        this.operationWhenSubmit = operationWhenSubmit;
    }

    public String getOperationWhenSubmit() {
        return WfUtils.isEmpty(operationWhenSubmit) ? "" : operationWhenSubmit;
    }

    public String getOperationWhenReject() {
        return WfUtils.isEmpty(operationWhenReject) ? "" : operationWhenReject;
    }

    public void setOperationWhenReject(String operationWhenReject) {
        this.operationWhenReject = operationWhenReject;
    }

    public List<PageParameter> getPageParameter() {
        return pageParameter;
    }

    public void setPageParameter(List<PageParameter> pageParameter) {
        this.pageParameter = pageParameter;
    }

}
