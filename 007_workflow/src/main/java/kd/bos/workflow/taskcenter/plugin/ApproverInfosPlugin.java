/*
 * Fills a mobile popup that lists the approvers of a workflow step, using the custom parameters
 * the form was opened with. afterCreateNewData reads signtype, throughrule, groupdecisiontype and
 * approvers. It sets the header labels and styles them through updateControlMetadata, then
 * rebuilds entryentity with one row per approver whose assignee is not empty. Each row keeps
 * openid and userid, so entryRowClick can resolve an open id and send a personInfo client command,
 * loading useropenid from bos_user when the row's own value is blank. registerListener wires both
 * the closeflex click, which closes the view, and the row clicks.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;

public class ApproverInfosPlugin extends AbstractMobFormPlugin implements RowClickEventListener {
    private static final String USERNAME = "username";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SIGNTYPE = "signtype";
    /**
     * Used as the value of all four border keys (t, l, r, b) in the style applied to the signtype
     * label when the sign type is not huiqian.
     */
    private static final String BODERCOLOR = "1px_solid_#f1875d";
    private static final String ASSIGNEE = "assignee";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"closeflex"});
        AbstractGrid cloudGrid = (AbstractGrid)this.getControl(ENTRYENTITY);
        // Row clicks on the approver grid are routed to entryRowClick below.
        cloudGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("closeflex".equals(key)) {
            this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label signtypeLabel = (Label)this.getView().getControl(SIGNTYPE);
        String signType = (String)this.getView().getFormShowParameter().getCustomParam(SIGNTYPE);
        Map<String, Object> signTypeMap = new HashMap();
        Label rule = (Label)this.getView().getControl("rule");
        // Only the exact value huiqian takes this branch. Every other value, null included, shows
        // the ApproverInfosPlugin_2 text with an orange font, a border on all four sides and the
        // rule label hidden.
        if ("huiqian".equals(signType)) {
            signtypeLabel.setText(ResManager.loadKDString("会签", "ApproverInfosPlugin_1", "bos-wf-formplugin", new Object[0]));
            signTypeMap.put("fc", "#6096d8");
            rule.setText((String)this.getView().getFormShowParameter().getCustomParam("throughrule"));
        } else {
            signtypeLabel.setText(ResManager.loadKDString("或签", "ApproverInfosPlugin_2", "bos-wf-formplugin", new Object[0]));
            signTypeMap.put("fc", "#f1875d");
            Map<String, Object> bd = new HashMap();
            bd.put("t", BODERCOLOR);
            bd.put("l", BODERCOLOR);
            bd.put("r", BODERCOLOR);
            bd.put("b", BODERCOLOR);
            Map<String, Object> style = new HashMap();
            style.put("b", bd);
            signTypeMap.put("s", style);
            this.getView().setVisible(Boolean.FALSE, new String[]{"rule"});
        }

        // signTypeMap holds only fc in the huiqian case; otherwise it also holds the nested style
        // map s → b → {t, l, r, b}.
        this.getView().updateControlMetadata(SIGNTYPE, signTypeMap);
        String groupDecisionType = (String)this.getView().getFormShowParameter().getCustomParam("groupdecisiontype");
        // Default text for any groupdecisiontype not matched below, including null; in that case
        // map stays empty and no color is pushed to resultinfo.
        String resultInfo = ResManager.loadKDString("已审批", "ApproverInfosPlugin_3", "bos-wf-formplugin", new Object[0]);
        Map<String, Object> map = new HashMap();
        if ("wait".equals(groupDecisionType)) {
            resultInfo = ResManager.loadKDString("待审批", "ApproverInfosPlugin_4", "bos-wf-formplugin", new Object[0]);
            map.put("fc", "#F59C25");
        } else if ("approve".equals(groupDecisionType)) {
            resultInfo = ResManager.loadKDString("已审批", "ApproverInfosPlugin_3", "bos-wf-formplugin", new Object[0]);
            map.put("fc", "#32AA70");
        } else if ("reject".equals(groupDecisionType)) {
            resultInfo = ResManager.loadKDString("已驳回", "ApproverInfosPlugin_5", "bos-wf-formplugin", new Object[0]);
            map.put("fc", "#EA5E56");
        } else if ("terminate".equals(groupDecisionType)) {
            resultInfo = ResManager.loadKDString("审批终止", "ApproverInfosPlugin_6", "bos-wf-formplugin", new Object[0]);
            map.put("fc", "#EA5E56");
        } else if ("manualSuspended".equals(groupDecisionType)) {
            resultInfo = ResManager.loadKDString("已手动挂起", "ApproverInfosPlugin_10", "bos-wf-formplugin", new Object[0]);
            map.put("fc", "#F59C25");
        }

        Label resultinfo = (Label)this.getView().getControl("resultinfo");
        resultinfo.setText(resultInfo);
        this.getView().updateControlMetadata("resultinfo", map);
        String contxtPath = UrlService.getDomainContextUrl();
        List<Map<String, Object>> approvers = (List)this.getView().getFormShowParameter().getCustomParam("approvers");
        if (approvers != null && !approvers.isEmpty()) {
            Label info = (Label)this.getView().getControl("labelap3");
            // English adds a space between the count and the unit text, so three approvers give
            // "(3 " followed by the ApproverInfosPlugin_7 text; other languages join them
            // directly.
            if (Lang.en_US.name().equals(RequestContext.get().getLang().name())) {
                info.setText("(" + approvers.size() + " " + ResManager.loadKDString("人)", "ApproverInfosPlugin_7", "bos-wf-formplugin", new Object[0]));
            } else {
                info.setText("(" + approvers.size() + ResManager.loadKDString("人)", "ApproverInfosPlugin_7", "bos-wf-formplugin", new Object[0]));
            }

            // Clears existing rows first, so the grid holds only rows built from this approvers
            // list.
            this.getModel().deleteEntryData(ENTRYENTITY);

            for(int i = 0; i < approvers.size(); ++i) {
                // Approvers with a null or empty assignee get no row, so the row count can be
                // lower than the count shown in labelap3.
                if (approvers.get(i).get(ASSIGNEE) != null && !StringUtils.isEmpty(((Map)approvers.get(i)).get(ASSIGNEE).toString())) {
                    // createNewEntryRow returns the new row's index, and every setValue below
                    // writes into that row.
                    int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("openid", ((Map)approvers.get(i)).get("openId"), index);
                    String userStr = (String)((Map)approvers.get(i)).get("userStr");
                    this.getModel().setValue("userid", userStr, index);
                    String userimg = (String)((Map)approvers.get(i)).get("avatar");
                    // When userStr is "-1", the avatar from the map is replaced with a fixed icon
                    // under the domain context URL.
                    if ("-1".equals(userStr)) {
                        userimg = contxtPath + "/icons/pc/other/lcfwy_auto_38_38.png";
                    }

                    this.getModel().setValue("userimg", userimg, index);
                    String assignee = ((Map)approvers.get(i)).get(ASSIGNEE).toString();
                    // Each approver map must hold a Boolean under showUserNameFormat, because the
                    // cast unboxes it. When it is true, the assignee text is shown whole.
                    if ((Boolean)((Map)approvers.get(i)).get("showUserNameFormat")) {
                        this.getModel().setValue(USERNAME, assignee, index);
                    } else {
                        // Splits on full-width parentheses first and falls back to ASCII ones. For
                        // "Name(1001)" the first split gives one part, the second gives ["Name",
                        // "1001"], so username is "Name" and gonghao is "(1001)", always rewrapped
                        // in ASCII parentheses.
                        String[] splits = assignee.split("\\（|\\）");
                        if (splits.length == 1) {
                            splits = assignee.split("\\(|\\)");
                        }

                        if (splits.length >= 2) {
                            this.getModel().setValue(USERNAME, splits[0], index);
                            this.getModel().setValue("gonghao", "(" + splits[1] + ")", index);
                        } else {
                            this.getModel().setValue(USERNAME, assignee, index);
                        }
                    }

                    // Per-approver state icon: approve, reject and terminate each get their own
                    // icon, wait and manualSuspended share one, and any other value leaves
                    // userstate empty. The map must carry groupDecisionType, since toString is
                    // called on it.
                    String valueGroupDecisionType = ((Map)approvers.get(i)).get("groupDecisionType").toString();
                    String userState = "";
                    if ("approve".equals(valueGroupDecisionType)) {
                        userState = contxtPath + "/icons/mobile/other/icon_sdfs.png";
                    } else if ("reject".equals(valueGroupDecisionType)) {
                        userState = contxtPath + "/icons/mobile/other/icon_erfd.png";
                    } else if ("terminate".equals(valueGroupDecisionType)) {
                        userState = contxtPath + "/icons/mobile/other/icon_uhggr.png";
                    } else if (!"wait".equals(valueGroupDecisionType) && !"manualSuspended".equals(valueGroupDecisionType)) {
                        userState = "";
                    } else {
                        userState = contxtPath + "/icons/mobile/other/icon_ufdss.png";
                    }

                    this.getModel().setValue("userstate", userState, index);
                }
            }
        }

    }

    public void entryRowClick(RowClickEvent evt) {
        // Does nothing unless the workflow configuration check returns true.
        if (WfConfigurationUtil.isYunzhijiaEnable()) {
            String openId = this.getModel().getValue("openid", evt.getRow()).toString();
            // A blank openid on the row falls back to the user record: the row's userid is used as
            // the bos_user key and its useropenid field is read.
            if (StringUtils.isEmpty(openId.trim())) {
                String userId = this.getModel().getValue("userid", evt.getRow()).toString();
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "useropenid");
                openId = loadSingle.getString("useropenid");
            }

            // The client command is sent only when an open id was found in the row or in bos_user.
            if (!StringUtils.isEmpty(openId.trim())) {
                HashMap<String, Object> map = new HashMap();
                map.put("method", "personInfo");
                HashMap<String, String> person = new HashMap();
                person.put("openId", openId);
                map.put("args", person);
                this.getView().executeClientCommand("callYZJApi", new Object[]{map});
            }
        }
    }
}
