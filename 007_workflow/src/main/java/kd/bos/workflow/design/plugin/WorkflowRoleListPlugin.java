/*
 * Drives the workflow role list: it narrows rows to the user's workflow organizations, handles
 * toolbar actions for resetting approvers, checking role members and querying change logs, and
 * guards and logs deletion and export. Toolbar clicks pass through itemClick, which stops
 * everything when the workflow service check fails; each action then checks a specific permission
 * before acting. Reset-approver opens a modal form whose close comes back through closedCallBack
 * under the same action id. Deletion is vetted in beforeDoOperation (organization scope, then
 * references from processes) and logged in afterDoOperation only when it succeeds.
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.lang.Lang;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.design.util.BaseChangeLogsUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

/**
 * 工作流角色列表插件
 */
public class WorkflowRoleListPlugin extends AbstractWorkflowListPlugin {

    /**
     * Serves three roles: the toolbar item key handled in itemClick, one of the buttons disabled
     * in afterBindData, and the action id that closedCallBack matches.
     */
    private static final String RESETAPPROVER = "resetapprover";
    private static final String QUERY = "query";
    /**
     * Log type passed to the change-log utility for both querying and writing role logs.
     */
    private static final String ROLE = "role";
    private static final String PERSONNELVALIDITY = "personnelvalidity";
    private static final String BARITEMNEW = "baritemnew";
    private static final String BARITEMDELETE = "baritemdelete";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";

    @Override
    public void initialize() {
        super.initialize();

        // Registers these two keys so their clicks reach itemClick in this plugin.
        this.addClickListeners(new String[]{PERSONNELVALIDITY,QUERY});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Applied after the parent filter, so it adds the workflow organization restriction for
        // wf_role on top of it.
        WfAdminUtil.addWfOrgFilter(e,"wf_role");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Read once before the loop, since the custom parameter is the same for every column.
        boolean isOpenFromNonRoleList = isOpenFromNonRoleList();
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // 如果打开非角色列表则超链接失效只能够进行选择
            if (isOpenFromNonRoleList) {
                // Turning off every column's hyperlink means a click only selects the row, so a
                // caller picking executors or approvers cannot open a role from here.
                listColumn.setHyperlink(false);
            }
        }
    }

    /**
     * 判断是否从非角色列表打开的，非角色列表发起的用来添加执行人或审批人
     */
    private boolean isOpenFromNonRoleList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing parameter or false gives false; only an explicit true marks the list as opened
        // from elsewhere.
        Boolean openFromNonRoleList = (Boolean) customParams.get("openFromNonRoleList");
        if (openFromNonRoleList != null && openFromNonRoleList) {
            return true;
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Returns before super.itemClick, so neither the parent nor the handlers below run when
        // the check fails.
        if (!DesignerPluginUtil.checkWorkflowInService(this.getView())) return;
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case RESETAPPROVER: this.resetAuditor(); break;
            case PERSONNELVALIDITY: this.personValidation(); break;
            case QUERY:
                // Same permission check as in personValidation and billListHyperLinkClick; without
                // it no log query is opened.
                if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin",new Object[0]));
                    return;
                }
                BaseChangeLogsUtil.queryLog(getView(),ROLE);
                break;
            default: break;
        }
    }

    /**
     * 校验人员有效性
     */
    private void personValidation(){
        // 权限校验
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有查询的权限。", "WorkflowTCDataPlugin_30", "bos-wf-formplugin",new Object[0]));
            return;
        }
        // 校验数据
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        // An empty selection stops before any role is loaded.
        if (rows.size() < 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请至少选择一条数据", "WorkflowRoleListPlugin_4", "bos-wf-formplugin",new Object[0])));
            return;
        }
        JSONArray errorMessages = new JSONArray();
        // Map存储失败的角色ID和名称
        Map<Long,String> failedResult = new HashMap<>();

        // 遍历选中行
        for(int i = 0; i < rows.size(); i++) {
            // Each selected role is reloaded by id so its entry rows (organization and user) can
            // be inspected.
            Long pkValue = (Long) rows.get(i).getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id","in",pkValue);
            QFilter[] qFilters = {qFilter};
            List<RoleEntity> findEntitiesByFilters = getRepositoryService().findEntitiesByFilters("wf_role", qFilters);
            DynamicObjectCollection collection = findEntitiesByFilters.get(0).getRoleEntry();

            for(int j = 0; j < collection.size(); j++){
                DynamicObject roelEntry = collection.get(j);
                DynamicObject orgobj = (DynamicObject)roelEntry.get("org");
                DynamicObject userobj = (DynamicObject)roelEntry.get("user");
                // An entry is examined for user enablement only when both organization and user
                // are set; otherwise it is reported as incomplete.
                if (orgobj != null && userobj !=null){
                    Object orgName = orgobj.get("name");
                    Long userId = userobj.getLong("id");
                    // 判断用户是否生效
                    if(!UserServiceHelper.isUserEnable(userId)){
                        JSONObject errorMessage = new JSONObject();
                        errorMessage.put("number",rows.get(i).getNumber());
                        errorMessage.put("name",rows.get(i).getName());
                        String userName = userobj.getString("name");
                        String information = String.format(ResManager.loadKDString("组织名称为“%s”姓名为“%s”的人员无效","WorkflowRoleListPlugin_8","bos-wf-formplugin",new Object[0]),orgName,userName);
                        errorMessage.put("information", information);
                        errorMessages.add(errorMessage);
                        failedResult.put(pkValue,rows.get(i).getName());
                    }
                }else {
                    // Row numbers are j+1, so the first entry is row 1; when both values are
                    // missing both notes are appended to the same message.
                    JSONObject errorMessage = new JSONObject();
                    errorMessage.put("number",rows.get(i).getNumber());
                    errorMessage.put("name",rows.get(i).getName());
                    StringBuilder info = new StringBuilder();
                    info.append(String.format(ResManager.loadKDString("第 %s 行数据缺失。", "WorkflowRoleListPlugin_11", "bos-wf-formplugin",new Object[0]),j+1));
                    if (orgobj == null) {
                        info.append(ResManager.loadKDString("(审批组织的值为空)", "WorkflowRoleListPlugin_12", "bos-wf-formplugin",new Object[0]));
                    }
                    if (userobj == null) {
                        info.append(ResManager.loadKDString("(审批人员的值为空)", "WorkflowRoleListPlugin_13", "bos-wf-formplugin",new Object[0]));
                    }
                    errorMessage.put("information", info.toString());
                    errorMessages.add(errorMessage);
                    failedResult.put(pkValue,rows.get(i).getName());

                }
            }
        }
        // Example: 5 selected roles, 2 of them with 3 bad entries in total, give failedResult 2,
        // roleCount 5 and 3 messages in the JSON array.
        if (errorMessages.size() == 0){
            this.getView().showSuccessNotification(ResManager.loadKDString("工作流角色中的人员均有效", "WorkflowRoleListPlugin_9", "bos-wf-formplugin",new Object[0]));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("failedResult",failedResult.size());
            parameter.setCustomParam("roleCount",rows.size());
            parameter.setCustomParam("errorMessages", errorMessages.toJSONString());
            parameter.setCaption(ResManager.loadKDString("工作流角色校验结果", "WorkflowRoleListPlugin_10", "bos-wf-formplugin",new Object[0]));
            parameter.setFormId("wf_roleverificationresult");
            getView().showForm(parameter);
        }
    }

    /**
     * 重新设置审批人
     */
    private void resetAuditor() {
        // Uses a different permission code from the query checks; without it the reset form is not
        // opened.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),"a479ec06000000ac", "wf_role", "/AGOO46A0IE8")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有重新设置审批人的权限。", "WorkflowRoleListPlugin_1", "bos-wf-formplugin",new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_resetapprover");
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        // With a selection the form gets the ids and isSelectedRows true; with none it gets only
        // isSelectedRows false.
        if (CollectionUtil.isNotEmpty(rows)) {
            // Keys go through toString and Long.valueOf, so any key whose text is a number
            // converts.
            List<Long> rowIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(k->Long.valueOf(k.toString())).collect(Collectors.toList());

            parameter.setCustomParam("rowIds",rowIds);
            parameter.setCustomParam("isSelectedRows", true);

        }else {
            parameter.setCustomParam("isSelectedRows", false);
        }
        parameter.setCustomParam("entrance", "wf_role");
        // The callback id lets closedCallBack recognise this form's return.
        parameter.setCloseCallBack(new CloseCallBack(this,RESETAPPROVER));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        // Ignores other action ids and any return that is not a String, including null.
        if (RESETAPPROVER.equals(e.getActionId()) && returnData instanceof String) {
            String result = (String) returnData;
            // Anything but exactly "OK", empty included, is treated as failure and shown for 3000
            // ms; the list is refreshed only on success.
            if (WfUtils.isEmpty(result) || !result.equals("OK")){
                this.getView().showSuccessNotification(ResManager.loadKDString("重新设置审批人失败！", "WorkflowRoleListPlugin_3", "bos-wf-formplugin",new Object[0]), 3000);
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("重新设置审批人成功！", "WorkflowRoleListPlugin_2", "bos-wf-formplugin",new Object[0]));
                IListView listView = (IListView) this.getView();
                listView.refresh();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        // A delete is logged only when its result is successful; each export writes one log entry
        // per selected row.
        if (args.getSource() instanceof Delete && args.getOperationResult().isSuccess()) {
            //添加变更日志记录
            BaseChangeLogsUtil.addChangeLog(this.getView(),args.getSource(),ROLE);
        }else if (args.getSource() instanceof ExportList) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            ILocaleString detail,title;
            for (ListSelectedRow selectedRow:selectedRows){
                Long pkid = (Long)selectedRow.getPrimaryKeyValue();
                // The template is fetched anew for each row because setItem replaces each
                // language's text with the formatted value, which would remove the placeholders
                // for the next row.
                detail = WfUtils.getPromptWordLocaleString("把工作流角色：%s(%s)引出","WorkflowRoleListPlugin_12", "bos-wf-formplugin");
                for (Lang lang :WfUtils.getSupportLangs()){
                    // Fills name then number into the two placeholders for every supported
                    // language.
                    detail.setItem(lang.toString(),String.format(detail.getItem(lang.toString()),selectedRow.getName(),selectedRow.getNumber()));
                }
                String modifier = RequestContext.get().getUserId();
                title = WfUtils.getPromptWordLocaleString("引出工作流角色","WorkflowRoleListPlugin_13", "bos-wf-formplugin");
                // Each entry is keyed by the role id, with operation exportlist and the current
                // user as modifier.
                BaseChangeLogsUtil.addLog(pkid,ROLE,"exportlist",title,detail,modifier);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            // Runs before the checks below, so it happens even when the delete is then cancelled.
            BaseChangeLogsUtil.putBaseArrayCache(getView(),"wf_role");
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
            if (WfUtils.isNotEmptyForCollection(rows)) {
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow row : rows) {
                    ids.add((Long) row.getPrimaryKeyValue());
                }
                // The organization-scope check applies only when the configuration enables
                // filtering by organization; on failure it cancels and returns, skipping the
                // reference check.
                if (WfConfigurationUtil.isFilterDataByOrg() && checkDeleteData(ids)) {
                    args.setCancel(true);

                    return;
                }
            }
            // Every selected role is checked; one referenced role cancels the whole delete, but
            // the loop goes on so each referenced role gets its own tip.
            for (int i = 0; i < rows.size(); i++) {
                Long roleId = (Long) rows.get(i).getPrimaryKeyValue();
                List<BaseDataRefRecordEntity> entities = getManagementService().getBaseDataRefEntities("workflowRole",roleId);
                if (WfUtils.isNotEmptyForCollection(entities)){
                    // 存在引用，不能删除
                    args.setCancel(true);
                    // The name is loaded only for the message; if the role is not found, the
                    // cancellation stands without a tip.
                    RoleEntity roleEntity = (RoleEntity) getRepositoryService().findEntityById(roleId, "wf_role", "name");
                    if (roleEntity != null) {
                        String roleName = roleEntity.getName();
                        // 拼接消息
                        StringBuilder tip = new StringBuilder();
                        tip.append(roleName).append(ResManager.loadKDString("存在引用，删除失败。","WorkflowRoleListPlugin_14","bos-wf-formplugin",new Object[0]))
                                .append(ResManager.loadKDString("存在该引用的流程：","WorkflowRoleListPlugin_15","bos-wf-formplugin",new Object[0]));
                        // Keeps each process number once in the tip: references in processes A, A
                        // and B give "A；B；".
                        Set<String> procNums = new HashSet<>(16);
                        for (BaseDataRefRecordEntity entity : entities){
                            String procNum = entity.getProcnum();
                            if (!procNums.contains(procNum)){
                                tip.append(entity.getProcnum()).append("；");
                            }
                            procNums.add(procNum);
                        }
                        // Shown for 8000 ms so the list of processes can be read.
                        getView().showTipNotification(tip.toString(),8000);
                    }
                }
            }
        }
    }


    /**
     * 功能描述：打开新增面板时，隐藏退出后操作单据体
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //打开新增面板时，隐藏退出后操作单据体
        PluginUtil.setControlInvisible(this.getView(),"roleexit");
    }

    /**
     * 功能描述：运维管理员控制下，删除、新增、重置审批人和导入导出按钮不可用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // When the admin check returns true for the current user, the add, delete, reset-approver,
        // import and export buttons are disabled after binding.
        if (WfAdminUtil.controlBtnByAdmin(userId)) {
            this.getView().setEnable(false, BARITEMNEW,BARITEMDELETE,RESETAPPROVER,IMPORT,EXPORT);
        }
    }

    /**
     * 功能描述：查看工作流角色时，在超链接点击前校验查询权限，没有权限时取消打开
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //在超链接点击前校验，没有权限时取消打开
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),"a479ec06000000ac", "wf_role", "47150e89000000ac")) {
            // Without the permission the open is cancelled and the parent handler is not called.
            this.getView().showTipNotification(ResManager.loadKDString("您没有查询工作流角色的权限。", "WorkflowRoleListPlugin_16", "bos-wf-formplugin",new Object[0]));
            args.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(args);
    }

    /**
     * 功能描述：校验所选择的角色数据的所属组织是否在当前用户的管辖范围内
     * @param ids 待删除的角色ID
     * @return 存在不可操作的角色时返回true
     */
    private boolean checkDeleteData(List<Long> ids) {
        boolean hasError = false;
        // Loads all selected roles in one query by id.
        List<RoleEntity> roleList = getRepositoryService().findEntitiesByFilters("wf_role", new QFilter[]{new QFilter("id", "in", ids)});
        StringBuilder numbers = new StringBuilder();
        if (WfUtils.isNotEmptyForCollection(roleList)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            for (RoleEntity role : roleList) {
                Long orgUnitId = role.getOrgUnit();
                // Each role whose organization the user may not operate on adds ",number";
                // substring(1) below drops the leading comma, so roles R1 and R3 give "R1,R3".
                if (!WfAdminUtil.canDoOperation(userId, orgUnitId)) {
                    numbers.append(",").append(role.getNumber());
                    hasError = true;
                }
            }
        }
        if (hasError) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("编码【%s】的“所属组织”不在您的管辖组织范围内，不能进行操作。",
                    "WorkflowRoleListPlugin_17","bos-wf-formplugin",new Object[0]),numbers.substring(1)));

        }
        // True makes beforeDoOperation cancel the delete; the error notification has already been
        // shown here.
        return hasError;
    }
}
