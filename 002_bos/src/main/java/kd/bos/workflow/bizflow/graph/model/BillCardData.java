/*
 * Carries one bill and up to three field expressions for a bill-flow card, and turns each
 * expression into display text by parsing it against the bill through the workflow repository
 * service. setBill builds the expression variable scope and fetches the service at the same time,
 * so the getters only evaluate once a bill is set; before that they return the expression text
 * unchanged.
 */
package kd.bos.workflow.bizflow.graph.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * <p>单据流转图卡片数据</p>
 */
public class BillCardData {

    private DynamicObject bill;
    private BusinessModelVariableScope variableScope;
    private WorkflowService service;
    private String nameField;
    private String departmentField;
    private String statusField;

    public void setBill(DynamicObject bill) {
        this.bill = bill;
        // 单据数据变量作用域，用于表达式解析
        this.variableScope = new BusinessModelVariableScope(bill);
        service = ServiceFactory.getService(WorkflowService.class);
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public void setDepartmentField(String departmentField) {
        this.departmentField = departmentField;
    }

    public void setStatusField(String statusField) {
        this.statusField = statusField;
    }

    public String getName() {
        return getParsedValue(nameField);
    }

    public String getDepartment() {
        return getParsedValue(departmentField);
    }

    public String getStatus() {
        return getParsedValue(statusField);
    }

    private String getParsedValue(String expression) {
        if (expression == null) {
            return "";
        }
        if (bill == null) {
            return expression;
        }
        String value = service.getRepositoryService().getBillExpressionParsedValue(bill, expression, variableScope);
        // The getters never return null: a null expression and a null parse result both become an
        // empty string.
        return value == null ? "" : value;
    }
}
