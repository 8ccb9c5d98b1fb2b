/*
 * Shows a dialog of common audit comments in three panels (consent, reject, termination) and
 * returns the comment the user clicks. afterCreateNewData deserializes the comment and decision
 * option lists from the show parameters. With a default decision number, it fills only the panel
 * of that decision's audit type. Without one, it sorts each comment by the audit type of its first
 * decision. Comment texts are resolved to multilingual values using the processInstanceId and
 * nodeId kept in the parent view's page cache. A row click on any grid returns that row's text to
 * the parent and closes the dialog.
 */
package kd.bos.workflow.taskcenter.plugin.udlayout;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WorkflowCommonCommentPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * One panel, one grid and one text column per audit type; a panel becomes visible only when
     * its grid gets rows.
     */
    private static final String CONSENTFLEXPANELAP = "consentflexpanelap";
    private static final String REJECTFLEXPANELAP = "rejectflexpanelap";
    private static final String TERMINATIONFLEXPANELAP = "terminationflexpanelap";

    private static final String CONSENTENTRYENTITY = "consententryentity";
    private static final String REJECTENTRYENTITY = "rejectentryentity";
    private static final String TERMINATIONENTRYENTITY = "terminationentryentity";

    private static final String CONSENTTEXTFIELD = "consenttextfield";
    private static final String REJECTTEXTFIELD = "rejecttextfield";
    private static final String TERMINATIONTEXTFIELD = "terminationtextfield";

    @Override
    public void registerListener(EventObject e) {
        // All three grids share this listener; entryRowClick tells them apart by the grid's entry
        // key.
        EntryGrid consentEntryGrid = (EntryGrid) this.getView().getControl(CONSENTENTRYENTITY);
        consentEntryGrid.addRowClickListener(this);

        EntryGrid rejectEntryGrid = (EntryGrid) this.getView().getControl(REJECTENTRYENTITY);
        rejectEntryGrid.addRowClickListener(this);

        EntryGrid terminationEntryGrid = (EntryGrid) this.getView().getControl(TERMINATIONENTRYENTITY);
        terminationEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认隐藏
        this.getView().setVisible(Boolean.FALSE, CONSENTFLEXPANELAP, REJECTFLEXPANELAP, TERMINATIONFLEXPANELAP);

        FormShowParameter parameter = this.getView().getFormShowParameter();

        // Both lists arrive as JSON strings in the custom parameters.
        String auditCommentListStr = (String) parameter.getCustomParam("auditCommentList");
        String decisionListStr = (String)parameter.getCustomParam("decisionOptionList");

        String desionNumber = (String)parameter.getCustomParam("defultDesionNumber");

        // If either list is missing, a tip is shown and all three panels stay hidden.
        if (WfUtils.isEmpty(auditCommentListStr) || WfUtils.isEmpty(decisionListStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有相应的列表数据", "CommonApprovalCommentPlugin_1", "bos-wf-formplugin"));
        } else {
            List<AuditComment> auditCommentList = SerializationUtils.fromJsonStringToList(auditCommentListStr
                    , AuditComment.class);
            List<DecisionOption> decisionList = SerializationUtils.fromJsonStringToList(decisionListStr
                    , DecisionOption.class);


            if (WfUtils.isEmpty(desionNumber)) {
                this.initNoDesionNumberComments(auditCommentList, decisionList);
            } else {
                this.initDesionNumberComments(auditCommentList, decisionList, desionNumber);
            }

        }
    }

    private void initDesionNumberComments(List<AuditComment> auditCommentList, List<DecisionOption> decisionList, String desionNumber) {
        // Falls back to "approve" when no option matches the decision number, so an unknown number
        // lands in the consent panel.
        String commentType = "approve";
        for (DecisionOption decisionOption : decisionList) {
            if (desionNumber.equals(decisionOption.getNumber())) {
                commentType = decisionOption.getAuditType();
                break;
            }
        }

        String flexpanelap = CONSENTFLEXPANELAP;
        String entryEntity = CONSENTENTRYENTITY;
        String textField = CONSENTTEXTFIELD;
        // Any audit type other than "reject" or "terminate" also uses the consent panel.
        if ("reject".equals(commentType)) {
            flexpanelap = REJECTFLEXPANELAP;
            entryEntity = REJECTENTRYENTITY;
            textField = REJECTTEXTFIELD;
        } else if ("terminate".equals(commentType) ) {
            flexpanelap = TERMINATIONFLEXPANELAP;
            entryEntity = TERMINATIONENTRYENTITY;
            textField = TERMINATIONTEXTFIELD;
        }

        List<ILocaleString> auditCommentContentList = new ArrayList(auditCommentList.size());
        // Needs a parent view; its page cache supplies the process instance and node ids that key
        // the multilingual texts.
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String processInstanceId = pageCache.get("processInstanceId");
        String nodeId = pageCache.get("nodeId");
        for (AuditComment auditComment : auditCommentList) {
            String decision = auditComment.getDecision();
            // Comments without a decision are skipped.
            if (WfUtils.isEmpty(decision)) {
                continue;
            }

            // The decision field is a comma-separated list: for example, "d1,d2" matches a default
            // decision number of "d2".
            String[] decisionArr = decision.split(",");
            Set<String> decisionSet = new HashSet<>(Arrays.asList(decisionArr));
            if (decisionSet.contains(desionNumber)) {
                String content = auditComment.getContent();
                String decisionItemId = auditComment.getId();

                // For node "N1" and comment id "c3", the key is
                // "N1.auditCommentModel.auditComments.[c3].content".
                String multiKey = String.format("%s.auditCommentModel.auditComments.[%s].content", nodeId ,decisionItemId);
                JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(Long.valueOf(processInstanceId));

                // The multilingual data of the process instance is looked up with this key, and
                // the comment's raw content is passed alongside.
                auditCommentContentList.add(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, content));
            }
        }

        // true makes setValueForEntryEntity show the tip when no comment matched.
        this.setValueForEntryEntity(auditCommentContentList, flexpanelap, entryEntity, textField, true);
    }

    /**
     * Sorts every comment into one of the three lists by the audit type of the decision option
     * matching its first decision number. A comment whose number matches no option, or whose
     * option has another audit type, is dropped.
     */
    private void initNoDesionNumberComments(List<AuditComment> auditCommentList, List<DecisionOption> decisionList) {
        List<ILocaleString> consentAuditCommentContentList = new ArrayList(auditCommentList.size());
        List<ILocaleString> rejectAuditCommentContentList = new ArrayList(auditCommentList.size());
        List<ILocaleString> terminationAuditCommentContentList = new ArrayList(auditCommentList.size());

        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String processInstanceId = pageCache.get("processInstanceId");
        String nodeId = pageCache.get("nodeId");
        for (AuditComment auditComment : auditCommentList) {
            String content = auditComment.getContent();
            String decisionItemId = auditComment.getId();

            String multiKey = String.format("%s.auditCommentModel.auditComments.[%s].content", nodeId ,decisionItemId);
            JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(Long.valueOf(processInstanceId));
            String decisionNumber = auditComment.getDecision();

            // 取第一个非空的决策编码
            if (WfUtils.isNotEmpty(decisionNumber)) {
                // For example, "d1,d2" gives "d1" and ",d2" gives "d2".
                decisionNumber = WfUtils.isNotEmpty(decisionNumber.split(",")[0]) ? decisionNumber.split(",")[0] : decisionNumber.split(",")[1];
            }
            // Scans the options in order and stops at the first one whose number equals the
            // comment's decision number; a null decision number matches none.
            for (DecisionOption decision : decisionList) {
                boolean flag = false;
                if (decision.getNumber().equals(decisionNumber)) {
                    switch (decision.getAuditType()) {
                        case "approve":
                            consentAuditCommentContentList.add(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, content));
                            break;
                        case "reject":
                            rejectAuditCommentContentList.add(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, content));
                            break;
                        case "terminate":
                            terminationAuditCommentContentList.add(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, multiKey, content));
                            break;
                        default:
                    }

                    flag = true;
                }

                if (flag) {
                    break;
                }
            }
        }

        // false suppresses the tip, so an empty group just leaves its panel hidden.
        this.setValueForEntryEntity(consentAuditCommentContentList, CONSENTFLEXPANELAP, CONSENTENTRYENTITY, CONSENTTEXTFIELD, false);
        this.setValueForEntryEntity(rejectAuditCommentContentList, REJECTFLEXPANELAP, REJECTENTRYENTITY, REJECTTEXTFIELD, false);
        this.setValueForEntryEntity(terminationAuditCommentContentList, TERMINATIONFLEXPANELAP, TERMINATIONENTRYENTITY, TERMINATIONTEXTFIELD, false);
    }

    /**
     * Does nothing for a null or empty list, apart from the optional tip. Otherwise it shows the
     * panel and replaces the grid's rows with one row per comment, in list order.
     */
    private void setValueForEntryEntity(List<ILocaleString> auditCommentList, String flexpanelap, String entryEntity, String textField, boolean isDesionNumber) {
        if (auditCommentList == null || auditCommentList.isEmpty()) {
            if (isDesionNumber) {
                this.getView().showTipNotification(ResManager.loadKDString("没有相应的列表数据", "CommonApprovalCommentPlugin_1", "bos-wf-formplugin"));
            }
            return;
        }

        this.getView().setVisible(Boolean.TRUE, flexpanelap);
        IDataModel model = this.getModel();
        // Old rows are cleared before new ones are created, so repeated calls don't accumulate
        // rows.
        model.deleteEntryData(entryEntity);
        model.batchCreateNewEntryRow(entryEntity, auditCommentList.size());
        for (int i = 0; i < auditCommentList.size(); i++) {
            model.setValue(textField, auditCommentList.get(i), i);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        AbstractGrid grid = (AbstractGrid)evt.getSource();
        IDataModel model = grid.getModel();
        int row = evt.getRow();

        ILocaleString rtData = null;
        String contextKey = null;
        String entityKey = grid.getEntryState().getKey();

        // The grid's entry key picks the text column by substring; for example,
        // "rejectentryentity" contains "reject" and maps to REJECTTEXTFIELD.
        if (entityKey.contains("consent")) {
            contextKey = CONSENTTEXTFIELD;
        } else if (entityKey.contains("reject")) {
            contextKey = REJECTTEXTFIELD;
        } else if (entityKey.contains("termination")) {
            contextKey = TERMINATIONTEXTFIELD;
        }

        if (row >= 0 || WfUtils.isEmpty(contextKey)) {
            rtData = (ILocaleString)model.getValue(contextKey, row);
        }

        // Returns the chosen text to the parent, or null when no value was read, and closes the
        // dialog either way.
        this.getView().returnDataToParent(rtData);
        this.getView().close();
    }
}
