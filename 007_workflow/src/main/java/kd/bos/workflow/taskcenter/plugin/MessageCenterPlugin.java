/*
 * Runs a task and message center form: a left navigation bar with "task" and "message" trees, and
 * a tab container whose main tab shows one embedded list in the right-hand panel, with other tabs
 * for pages opened from it. On binding, updateNavAndList reads the form's custom parameters to
 * fill the navigation and pick the first list; navigation clicks come in through itemClick and end
 * in openRigthPage. openRigthPage either opens a task's approval page directly, or checks the
 * requested list state against the page cache and opens a new embedded list only when needed,
 * otherwise refreshing the current one. The page cache is the shared state: menupageid names the
 * current list page, the tableType, entityNumber, folderId, transfer, delegate and msgType entries
 * record its state, and hasFlushNavigationData lets one navigation reload be skipped. Clicks on
 * the tab container build team-work data for the client or open a share form.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.WFNavigationBar;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.engine.task.center.util.Navigationutils;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.util.WorkflowTCDataPluginUtil;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 消息中心  消息列侧的页签
 *       ================================================toDo列表==========toApply列表==========已办列表==========applyed列表====
 *待处理流程  待处理消息类型列表    未读消息，待办流程        待我申请的流程         已办任务         已办流程
 */
public class MessageCenterPlugin extends AbstractFormPlugin implements ItemClickListener, IConfirmCallBack, TabSelectListener,TabCloseListener {

    /**
     * Keys used both as page-cache entries and as custom parameters of the embedded list;
     * openNewPage writes the state entries and isNeedOpenNewPage reads the same keys back.
     */
    private static final String MSG_TYPE = "msgType";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String FOLDER_ID = "folderId";
    private static final String ISOPENNEWPAGE = "isopennewpage";
    private static final String APPMIANTAB = "appmiantab";
    private static final String TRANSFER = "transfer";
    private static final String SET_AUTO_RULER = "setAutoRuler";
    private static final String ADD_CUSTOM_FOLDER = "addCustomFolder";
    private static final String MESSAGEID = "messageid";
    private static final String NUMBER = "number";
    private static final String UNREAD = "unread";
    private static final String PARENTID = "parentid";
    private static final String DEFAULT_MSG_TYPE_NAME = "defaultMsgTypeName";
    private static final String DEFAULT_MSG_TYPE_ID = "defaultMsgTypeId";
    /**
     * Page-cache key for the page id of the list in the right panel: set by openNewPage, read by
     * openRigthPage, closePage and refreshMainTabPage, and removed in beforeClosed.
     */
    private static final String MENUPAGEID = "menupageid";
    private static final String WFNAVIGATIONBARAP = "wfnavigationbarap";
    private static final String MESSAGE = "message";

    /**
     * Custom parameters read in updateNavAndList; openPage takes toHandle, handled, toApply,
     * applyed, unread or a message type id.
     */
    public  static final String OPENTYPE = "openType";
    public  static final String OPENPAGE = "openPage";
    public  static final String HIDENAVIGATION = "hideNavigation";
    public  static final String SHOW_TEAM_WORK = "showTeamWork";
    public  static final String SUBMAINTAB = "_submaintab_";
    public  static final String PICTUREFIELD = "picturefield";
    public  static final String PAGE_ID = "pageId";
    public  static final String BILL_FORM_ID = "billFormId";
    public  static final String BILL_NAME = "billName";
    public  static final String USERNAME = "username";
    public  static final String TO_SHARE_FORM = "toShareForm";
    public  static final String SHARE_FORM_ID = "shareFormId";
    public  static final String SHARE_PK_ID = "sharePkId";
    public  static final String SHARE_BILL_NAME = "shareBillName";
    public  static final String CONTROL_KEY = "controlKey";
    /**
     * Integer custom parameter matched against the TabTypeEnum keys.
     */
    public  static final String TABTYPE = "tabType";
    public  static final String MSGID = "messageId";
    public  static final String TOHANDLE = "toHandle";
    public  static final String HANDLED = "handled";
    public  static final String TOAPPLY = "toApply";
    public  static final String APPLYED = "applyed";
    /**
     * List entity ids; generalNavClick turns wf_execution into wf_execution_tc to open the list,
     * and updateNavAndList turns wf_execution_tc back into wf_execution for the expanded
     * navigation item.
     */
    public static final String TASK = "wf_task";
    public static final String HITASKINST = "wf_hitaskinst";
    public static final String HIPROCINST = "wf_hiprocinst";
    public static final String EXECUTION = "wf_execution";
    public static final String EXECUTIONTC = "wf_execution_tc";
    public static final String TASK_NAVIGATION = "wf_tasknavigation";
    public static final String DELEGATESETTING = "wf_delegatesetting_ext";
    private static final String DELEGATE = "delegate";
    private Log logger = LogFactory.getLog(MessageCenterPlugin.class);

    /**
     * Maps the integer tabType parameter to the navigation tab name given to
     * WFNavigationBar.setData: 1 gives "task", 2 gives "message"; setNavigationData also compares
     * the name with selectedTab.
     */
    public static enum TabTypeEnum{
        TASKTYPEENUM(1,"task"), MSG(2,"message");
        private int key;
        private String value;
        private TabTypeEnum(int key, String value) {
            this.key = key;
            this.value = value;
        }

        public int getKey() {
            return key;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Navigation bar custom items reach itemClick; the tab container reports selection to
     * tabSelected, clicks to click and tab closes to tabClose.
     */
    @Override
    public void registerListener(EventObject e) {
        // 左侧菜单自定义事件点击
        WFNavigationBar bar = (WFNavigationBar) this.getView().getControl(WFNAVIGATIONBARAP);
        bar.addCustomListListener(this);
        // 左侧页签点击按钮
        Tab apptabs = (Tab)this.getView().getControl(SUBMAINTAB);
        apptabs.addTabSelectListener(this);
        apptabs.addClickListener(this);
        apptabs.addTabCloseListener(this);
    }

    /**
     * The navigation and first list are set up before the showTeamWork flag is pushed into the tab
     * container's client metadata.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateNavAndList();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(SHOW_TEAM_WORK, true);
        this.getView().updateControlMetadata(SUBMAINTAB,map);
    }
    /**
     * Only a ClickEvent from the tab container with a params map is handled: controlKey
     * "pageTeamWork" sends team-work data to the client, and "clickShare" opens the share form
     * from data cached by the last showTeamWork. Other sources and keys are ignored.
     */
    @Override
    public void click(EventObject evt) {//点击屏蔽组件主页签点击事件 立即展示
        if(!(evt instanceof ClickEvent)){
            return;
        }
        ClickEvent clickEvent = (ClickEvent)evt;
        Map<String, Object> paramsMap = clickEvent.getParamsMap();
        Control c = (Control)evt.getSource();
        String clickKey = c.getKey();
        if(SUBMAINTAB.equals(clickKey) && (null != paramsMap)){
            Object controlKey = paramsMap.get(CONTROL_KEY);
            if("pageTeamWork".equals(controlKey)){
                logger.info("MessageCenterPlugin_click: go to showteamwork");
                showTeamWork();
            }else if("clickShare".equals(controlKey)){
                showShareForm();
            }
        }
    }
    /**
     * Lowers the main view's "homepage_tabap_count" counter by one, so "3" becomes "2". A missing
     * counter is left alone, and a non-numeric one makes parseInt throw. The list page id and the
     * flush flag are then dropped so they do not outlive this form.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView != null) {
            IPageCache mainPageCahce = mainPageView.getService(IPageCache.class);
            String homepage_tabap_count = mainPageCahce.get("homepage_tabap_count");
            if (homepage_tabap_count != null){
                int count = Integer.parseInt(homepage_tabap_count);
                StringBuilder builder = new StringBuilder();
                mainPageCahce.put("homepage_tabap_count", builder.append(Integer.toString(count-1)).append("").toString());
            }
        }
        this.getPageCache().remove(MENUPAGEID);
        this.getPageCache().remove("hasFlushNavigationData");
    }

    /**
     * Each closed tab key is used as a page id: its view is fetched from the session without
     * plugins and closed on the server. One closeWindow client action then lists every page, e.g.
     * keys a and b give [{pageId:a},{pageId:b}].
     */
    @Override
    public void tabClose(TabCloseEvent evt) {
        List<String> tabKeys = evt.getTabKeys();
        List<Map<String,String>> tabListClose = new ArrayList<>(tabKeys.size());
        for(String tabKey : tabKeys){
            IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
            formView.close();
            HashMap<String,String> arg = new HashMap<>(1);
            arg.put(PAGE_ID,tabKey);
            tabListClose.add(arg);
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow",tabListClose);
    }


    /**
     * 根据传递的不同界面参数更新视图
     */
    private void updateNavAndList() {
        // The whole setup runs in one try, so a failure such as a wrong parameter type or a failed
        // lookup is shown as a message on the view and not thrown out of afterBindData.
        try {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // When tabType is present, the navigation is filled with that tab selected.
            // hasFlushNavigationData is then set to "1", so the setNavigationData() call that
            // openRigthPage makes further down skips a second fetch once and clears the flag.
            Integer tabType = (Integer) fsp.getCustomParam(TABTYPE);
            String tabSelected = "";
            if(tabType != null){
                if (TabTypeEnum.MSG.getKey() == tabType) {
                    tabSelected = TabTypeEnum.MSG.getValue();
                    setNavigationData(tabSelected, "");
                } else if (TabTypeEnum.TASKTYPEENUM.getKey() == tabType) {
                    tabSelected = TabTypeEnum.TASKTYPEENUM.getValue();

                    // On the task tab the to-do list is expanded by default; a billFormId of
                    // wf_execution_tc expands wf_execution, and any other id is expanded as given.
                    if (StringUtils.isBlank((String)fsp.getCustomParam(BILL_FORM_ID))) {
                        setNavigationData(tabSelected, TASK);
                    } else {
                        String billFormId = (String)fsp.getCustomParam(BILL_FORM_ID);
                        setNavigationData(tabSelected, EXECUTIONTC.equals(billFormId) ? EXECUTION : billFormId);
                    }
                }
                this.getPageCache().put("hasFlushNavigationData", "1");
            }

            String openType = (String) fsp.getCustomParam(OPENTYPE);// hideNavigation
            // 是否需要隐藏左侧导航
            if (StringUtils.isBlank(openType) || !HIDENAVIGATION.equalsIgnoreCase(openType)) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelap1");
            }

            String key = (String) fsp.getCustomParam(OPENPAGE);// 默认打开的页面：toHandle 等  未读消息：unread  自定义：id
            // With no openPage, the messageId parameter decides the page. An Integer is widened,
            // so 5 becomes 5L; an absent value stays null; and any other type must be a Long, or
            // the cast fails into the catch.
            if (StringUtils.isBlank(key)) {

                Object obj = fsp.getCustomParam(MSGID);
                Long msgId = 0L;
                if(obj instanceof Integer){
                    msgId = (long)(Integer)obj;
                } else{
                    msgId = (Long)obj;
                }

                // A null messageId opens the to-do list. Otherwise the node map starts from the
                // default id and name that setNavigationData cached, and it caches them only for a
                // task or message tab.
                if(msgId != null){ // 站内消息打开MSGID不为空

                    Map<String,Object> params = new HashMap<>();
                    params.put("id",this.getPageCache().get(DEFAULT_MSG_TYPE_ID));
                    params.put("name",this.getPageCache().get(DEFAULT_MSG_TYPE_NAME));

                    // On the message tab, a non-zero messageId is looked up to find its message
                    // type, which replaces the default id and name when the type has a non-blank
                    // id. A messageId of 0 picks the unread list instead.
                    if(MessageCenterPlugin.TabTypeEnum.MSG.getKey() == tabType){

                        params.put(PARENTID,MESSAGE);
                        if(msgId != 0){
                            MessageCenterService messageService = ServiceFactory.getService(MessageCenterService.class);
                            DynamicObject msgTypeObj = messageService.getMessageTypeById(msgId);
                            if(msgTypeObj != null){
                                String msgTypeId = msgTypeObj.getString("id");
                                if(StringUtils.isNotBlank(msgTypeId)){
                                    params.put("id",msgTypeId);
                                    String msgTypeName = msgTypeObj.getLocaleString("name").getLocaleValue();
                                    params.put("name",msgTypeName);
                                }
                            }
                        }else{
                            params.put("id",UNREAD);
                            params.put("name",ResManager.loadKDString("未读消息", "MessageCenterPlugin_1", "bos-wf-formplugin", new Object[0]));
                        }

                    }else if(MessageCenterPlugin.TabTypeEnum.TASKTYPEENUM.getKey() == tabType){
                        // On the task tab, number wf_task makes generalNavClick open the to-do
                        // list, and openRigthPage then treats the messageId added below as a task
                        // id and opens that task's approval page.
                        params.put(PARENTID,"task");
                        params.put(NUMBER,TASK);
                    }

                    // A messageId of 0 is left out, so openRigthPage and isNeedOpenNewPage see a
                    // plain list request with no row to open or select.
                    if(msgId != 0){
                        params.put(MESSAGEID,msgId);
                    }

                    this.generalNavClick(params);

                }else{
                    // 打开待办
                    openRigthPage(TASK,"","","","",null);
                }

            } else if (TOHANDLE.equals(key) || HANDLED.equals(key) || TOAPPLY.equals(key) || APPLYED.equals(key)) {// 如果是 toHandle、handled、toApply 、applyed 则打开页签
                // The four fixed keys map to lists: toHandle to wf_task, handled to wf_hitaskinst,
                // toApply to wf_execution_tc and applyed to wf_hiprocinst. The outer test already
                // limits key to these four, and the default branch repeats the to-do case.
                switch (key) {
                    case TOHANDLE:
                        openRigthPage(TASK,"","","","",null);
                        break;
                    case HANDLED:
                        openRigthPage(HITASKINST,"","","","",null);
                        break;
                    case TOAPPLY:
                        openRigthPage(EXECUTIONTC,"","","","",null);
                        break;
                    case APPLYED:
                        openRigthPage(HIPROCINST,"","","","",null);
                        break;
                    default:
                        openRigthPage(TASK,"","","","",null);
                        break;
                }
            } else {//打开未读或者自定义 msg 对象
                // Any other openPage value opens the message list. "unread" gives the unread list
                // with a localized caption; anything else is taken as a msg_type id, loaded with
                // its id, number, category and name, and its localized name becomes the caption.
                Map<String,Object> params = new HashMap<>();
                params.put("id",this.getPageCache().get(DEFAULT_MSG_TYPE_ID));
                params.put("name",this.getPageCache().get(DEFAULT_MSG_TYPE_NAME));
                params.put(PARENTID,MESSAGE);
                if (!UNREAD.equals(key)) {//自定义：id
                    DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(key,"msg_type", "id,number,category,name");
                    params.put("id",key);
                    String msgTypeName = typeObj.getLocaleString("name").getLocaleValue();
                    params.put("name",msgTypeName);
                } else {
                    params.put("id",UNREAD);
                    params.put("name",ResManager.loadKDString("未读", "MessageCenterPlugin_2", "bos-wf-formplugin", new Object[0]));
                }
                this.generalNavClick(params);
            }
        } catch (Exception err) {
            // Only the exception message reaches the user; no stack trace is logged here.
            this.getView().showMessage(err.getMessage());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    // 点击左侧左边项时
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Operation keys come from the navigation bar. Folder deletion, custom nodes, general
        // nodes and tab switches get a JSON item key that the target method parses.
        // updateCustomFolder passes the raw item key to the folder editor, addCustomFolder passes
        // an empty value for a new folder, and setAutoRuler ignores its key. Unknown keys do
        // nothing.
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case ADD_CUSTOM_FOLDER:
                this.addOrUpdateFolder("");
                break;
            case "deleteCustomFolder":
                this.deleteCustomFolder(evt.getItemKey());
                break;
            case "updateCustomFolder":
                this.addOrUpdateFolder(evt.getItemKey());
                break;
            case "customItemClick":
                this.customNavClick(evt.getItemKey());
                break;
            case "generalItemClick":
                this.generalNavClick(evt.getItemKey());
                break;
            case "tabClick":
                this.tabClick(evt.getItemKey());
                break;
            case SET_AUTO_RULER:
                this.setAutoRuler(evt.getItemKey());
                break;
            default:
                break;
        }
    }

    /**
     * 新增或编辑文件夹
     *
     * @param value
     */
    private void addOrUpdateFolder(String value) {
        // Opens wf_taskfolderedit as a modal, with folderValue empty for a new folder or set to
        // the item key for an edit. Both cases share the addCustomFolder callback id, so
        // closedCallBack refreshes the navigation and list after either one.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getCustomParams().put("folderValue", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_taskfolderedit");
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_CUSTOM_FOLDER));
        this.getView().showForm(parameter);
    }

    /**
     * 删除文件夹同时更新界面
     *
     * @param itemKey
     */
    @SuppressWarnings("unchecked")
    private void deleteCustomFolder(String itemKey) {
        // The item key must be JSON whose "id" is a numeric string: {"id":"123"} deletes
        // wf_tasknavigation row 123. A non-string id fails the cast and a non-numeric one fails
        // parseLong. setNavigationData() then reloads the tree unless the flush flag is set, and
        // clears that flag.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(itemKey, Map.class);
        long folderId = Long.parseLong((String) params.get("id"));
        // 删除文件夹
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        wfService.getRepositoryService().deleteEntity(folderId, TASK_NAVIGATION);
        // 重新刷新节点
        this.setNavigationData();
    }

    // 点击自定义文件夹时更新界面
    @SuppressWarnings("unchecked")
    private void customNavClick(String itemKey) {
        // A custom node gives the list entity in "type". A number of "transfer" in any case opens
        // that list as transferred, "delegate" opens it as delegated, and any other node uses its
        // id as the folder id, so {"type":"wf_task","id":7} passes folder "7".
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(itemKey, Map.class);
        String number = (String) params.get(NUMBER);
        String type = (String) params.get("type");
        if (TRANSFER.equalsIgnoreCase(number)) {
            this.openRigthPage(type,"","",TRANSFER,"",null);
        } else if (DELEGATE.equals(number)) {
            this.openRigthPage(type,"","","",DELEGATE,null);
        } else {
            this.openRigthPage(type,"",params.get("id") + "","","",null);
        }
    }

    // 点击类型时更新界面
    @SuppressWarnings("unchecked")
    public void generalNavClick(String itemKey) {
        // Parses a navigation item's JSON into a map for the map overload, which updateNavAndList
        // also calls directly.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(itemKey, Map.class);
        generalNavClick(params);
    }

    /**
     * 点击类型时更新界面
     * @param params
     */
    private void generalNavClick(Map<String,Object> params){
        // parentNumber 不为空时按父节点打开
        String parentNumber = (String) params.get("parentNumber");
        // A node with a parentNumber opens its parent's list and passes the node number as
        // entityNumber. Without one, a node whose parentid is "message" opens wf_msg_message with
        // the node map as message parameters, and any other node opens its own number.
        // wf_execution becomes wf_execution_tc in both cases.
        parentNumber = EXECUTION.equals(parentNumber) ? EXECUTIONTC : parentNumber;
        String number = (String) params.get(NUMBER);
        number = EXECUTION.equals(number) ? EXECUTIONTC : number;

            if (WfUtils.isEmpty(parentNumber)) {
                // parentid must be in the map here, since equals is called on its value.
                if(params.get(PARENTID).equals(MESSAGE)) {
                    this.openRigthPage("wf_msg_message","","","","", params);
                }else{
                    this.openRigthPage(number,"","","","", params);
                }
            } else {
                this.openRigthPage(parentNumber,number,"","","",null);
            }
    }

    /**
     * 切换左侧页签
     * @param itemKey
     */
    @SuppressWarnings("unchecked")
    public void tabClick(String itemKey) {
        // The tab map must hold "currentTab". For the message tab the same map, with parentid
        // forced to "message", becomes the message parameters, so its "id" and "name" pick the
        // message type and caption. Any other tab opens the to-do list.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(itemKey, Map.class);
        tabClick(params);
    }
    private void tabClick(Map<String,Object> params) {
        if(params.get("currentTab").equals(MESSAGE)){
            params.put(PARENTID, MESSAGE);
            this.generalNavClick(params);
        }else{
            this.openRigthPage(TASK,"","","","",null);
        }
    }

    /**
     * The item key is not used; wf_taskrulelist opens as a modal, and its setAutoRuler callback id
     * makes closedCallBack refresh the page.
     */
    private void setAutoRuler(String itemKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("wf_taskrulelist");
        parameter.setCloseCallBack(new CloseCallBack(this, SET_AUTO_RULER));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the folder editor and the rule list trigger a refresh. Passing true reloads the
        // navigation through the bar's refreshData instead of setNavigationData, then refreshes
        // the list. The openToDoPage callback from approval pages is not handled here.
        String actionId = evt.getActionId();
        if (StringUtils.isNotBlank(actionId)
                && (ADD_CUSTOM_FOLDER.equals(actionId) || SET_AUTO_RULER.equals(actionId))) {
            this.refreshMainTabPage(true);
        }
    }

    /**
     * 页签切换时刷新
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Only selecting the main tab refreshes. If openNewPage has run since the last selection,
        // isopennewpage is "true": it is consumed and the bar data is refreshed directly.
        // Otherwise the navigation reload goes through setNavigationData, which may skip once.
        String naviTabKey = evt.getTabKey();

        if (APPMIANTAB.equals(naviTabKey)) {
            Object isOpenNewPage = this.getPageCache().get(ISOPENNEWPAGE);
            if (isOpenNewPage != null && Boolean.parseBoolean(isOpenNewPage + "")) {
                this.getPageCache().remove(ISOPENNEWPAGE);
                this.refreshMainTabPage(true);
                return;
            }
            this.refreshMainTabPage(false);
        }
    }

    /**
     * 刷新列表数据
     * @param isCallBack 是否回调，若是回调则刷新左侧菜单数据
     */
    private void refreshMainTabPage(boolean isCallBack) {
        // Works only while the cached page id still resolves to a list view. Such a list is
        // refreshed, its selection cleared, and the change sent to the client. If there is no such
        // view, for example before any list is opened, the to-do list is opened instead.
        String pageId = this.getPageCache().get(MENUPAGEID);
        IFormView view = this.getView().getView(pageId);
        if (view instanceof IListView) {
            if (isCallBack) {
                WFNavigationBar bar = getControl(WFNAVIGATIONBARAP);
                bar.refreshData(this.getView());
            } else {
                // 重新刷新节点数据
                this.setNavigationData();
            }

            IListView childrenView = (IListView) view;
            childrenView.refresh();
            childrenView.clearSelection();

            this.getView().sendFormAction(childrenView);
        }else{//未获取到列表视图，则默认打开待处理
            this.openRigthPage(TASK,"","","","",null);
        }
    }

    /**
     * Main entry for showing content. tableType is the list entity; entityNumber, folderId,
     * transfer and delegate narrow it; msgParams carries a message or task node map. A null or
     * empty tableType does nothing.
     */
    public void openRigthPage(String tableType, String entityNumber, String folderId, String transfer, String delegate,Map<String,Object> msgParams) {

        // 如果参数不完整的情况直接返回
        if (StringUtils.isEmpty(tableType)) {
            return;
        }

        // msgType is the node map's "id". A blank value, or the text "null" in any case, becomes
        // "", so an id of "NULL" gives "".
        String msgType = msgParams == null?"":(String)msgParams.get("id");
        msgType = StringUtils.isBlank(msgType) || msgType.equalsIgnoreCase("null") ? "" : msgType;

        /**
         * 1、messageid 不为空且为待办时，直接打开该任务的处理页面
         * 2、messageId 为空则走默认逻辑
         */
        if(msgParams != null && TASK.equals(tableType)  && msgParams.get(MESSAGEID) != null){
            Long taskId = (Long) msgParams.get(MESSAGEID);
            /**
             * 1、查找已打开的待处理页签
             */
            IFormView tabView = WorkflowTCDataPluginUtil.getCurrentPageTab(taskId,TOHANDLE,this.getView());
            /**
             * 2、加载处理页面
             */
            if(tabView == null){
                FormShowParameter param = WorkflowTCDataPluginUtil.getApprovalParameter(taskId,
                        new CloseCallBack(this,"openToDoPage"),getView());
                if(WfUtils.isNotEmptyString((String) param.getCustomParam("errorInfo"))){
                    this.getView().showMessage((String) param.getCustomParam("errorInfo"));
                }else{
                    this.getView().showForm(param);
                }
            }else{
                /**
                 * 并定位
                 */
                tabView.activate();
                this.getView().sendFormAction(tabView);
            }
        }else{
                // The main tab is made current if another tab is showing, and the navigation is
                // reloaded unless it was just flushed.
                Tab tab = (Tab)this.getControl(SUBMAINTAB);

                if (!APPMIANTAB.equalsIgnoreCase(tab.getCurrentTab())) {
                    tab.activeTab(APPMIANTAB);
                }
                // 加载左侧菜单节点数据
                this.setNavigationData();

                // 是否需要打开新的页面
                if (this.isNeedOpenNewPage(tableType, entityNumber, folderId, transfer, delegate, msgType,msgParams)) {
                    String pageId = this.getPageCache().get(MENUPAGEID);
                    IFormView formView = this.getView().getView(pageId);
                    // 原来的window释放
                    if (formView != null) {
                        /**
                         * 释放旧列表菜单缓存，在线程中保存每页行数
                         */
                        closePage();
                    }
                    this.openNewPage(tableType, entityNumber, folderId, transfer, delegate, msgType,msgParams);
                } else {
                    // Reached only when isNeedOpenNewPage found a live view under menupageid; that
                    // view is cast to IListView, so the cached page must be a list.
                    IListView childView = (IListView) this.getView().getView(this.getPageCache().get(MENUPAGEID));
                    childView.refresh();
                    this.getView().sendFormAction(childView);
                }

        }
    }


    /**
     * 关闭已有页面，释放资源
     */
    private void closePage() {
        // Only bos_list pages are handled. The page-row count of their billlistap control is
        // stored as the user's list setting for the bill form, on a pooled task that carries the
        // request context, and the row cache for the page id is cleared at once. Someone viewing
        // 50 rows of wf_task gets 50 stored for wf_task.
        String currentPageId = getPageCache().get(MENUPAGEID);
        if(StringUtils.isNotBlank(currentPageId)){
            IFormView formView = this.getView().getView(currentPageId);
            if("bos_list".equals(formView.getFormShowParameter().getFormId())){
                ListShowParameter listShowParameter = (ListShowParameter)formView.getFormShowParameter();
                //获取每页行数
                BillList billList = formView.getControl("billlistap");
                //开启线程存储到缓存中
                ClosePageUtil closeThread = new ClosePageUtil(billList.getEntryState().getPageRows(),listShowParameter.getBillFormId());
                ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName(), closeThread);
                //清空当前页释放资源
                PageRowCacheUtils.clearPageRowcache(currentPageId);
            }
        }
    }

    /**
     * Runnable holding a page-row count and a bill form id; run stores a ListUserConfig with that
     * count for that form. The constructor always overwrites the initial 20.
     */
    public static class ClosePageUtil implements Runnable{

        private int pagerows = 20;
        private String billFormId = null;
        public ClosePageUtil(final int pageRows,String billFormId){
            this.pagerows = pageRows;
            this.billFormId = billFormId;
        }
        @Override
        public void run() {
            //更新存储行数
            ListUserConfig listUserConfig = new ListUserConfig();
            listUserConfig.setPageRows(pagerows);
            listUserConfig.store(billFormId);
        }

    }

    /**
     * 打开新的单据列表
     *
     * @param tableType  表类型
     * @param entityNumber 小应用ID
     * @param folderId 文件夹id
     * @param transfer 转交
     * @param delegate 委托
     * @param msgType 消息类型 可能为id，可能为unread
     * @param msgParams 消息类型所有数据
     */
    private void openNewPage(String tableType, String entityNumber, String folderId, String transfer, String delegate, String msgType,Map<String,Object> msgParams) {

        // The requested state is cached for the next isNeedOpenNewPage comparison, and
        // isopennewpage makes the next main-tab selection refresh through the bar.
        IPageCache pageCache = this.getPageCache();
        pageCache.put("tableType", tableType);
        pageCache.put(ENTITY_NUMBER, entityNumber);
        pageCache.put(FOLDER_ID, folderId);
        pageCache.put(TRANSFER, transfer);
        pageCache.put(DELEGATE, delegate);
        pageCache.put(MSG_TYPE, msgType);
        pageCache.put(ISOPENNEWPAGE, "true");

        // The old list is closed on the client by a closeWindow action carrying its page id. A
        // fresh UUID page id is then cached so closePage, refreshMainTabPage and openRigthPage
        // find the new list.
        String menuPageid = this.getPageCache().get(MENUPAGEID);
        // 关闭旧的列表页面
        if (menuPageid != null) {
            Map<String, Object> pageIds = new HashMap<>();
            pageIds.put(PAGE_ID, menuPageid);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("closeWindow",pageIds);
        }
        menuPageid = UUID.randomUUID().toString();
        pageCache.put(MENUPAGEID, menuPageid);
        ListShowParameter parameter = new ListShowParameter();
        StyleCss sc = new StyleCss();
        // 应用到窗口内
        parameter.getOpenStyle().setInlineStyleCss(sc);

        // The list is embedded in the flexpanelright container with an empty inline style.
        parameter.setBillFormId(tableType);
        // 应用到窗口内
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelright");

        // Multi-select is on for: the to-do list when it is not filtered as transfer or delegate,
        // handled tasks, any message-driven request (a messageId, or parentid "message"), and
        // delegate settings opened as delegate. wf_task with transfer "transfer" stays
        // single-select.
        if ((TASK.equals(tableType) && !TRANSFER.equals(transfer) && !DELEGATE.equals(delegate))
                || HITASKINST.equals(tableType)
                || (msgParams != null && msgParams.get(MESSAGEID) != null)
                || (msgParams != null && MESSAGE.equals(msgParams.get(PARENTID)))
                || (DELEGATESETTING.equals(tableType) && DELEGATE.equals(delegate))) {

            parameter.setMultiSelect(true);

        } else {
            parameter.setMultiSelect(false);
        }

        // tabletype repeats the list entity, and scenes is fixed to "taskcenter".
        HashMap<String, Object> customParams = new HashMap<String, Object>();

        customParams.put(ENTITY_NUMBER, entityNumber);
        customParams.put(FOLDER_ID, folderId);
        customParams.put("scenes", "taskcenter");

        // 传递表类型到列表界面
        customParams.put("tabletype", tableType);

        //消息浏览
        if(msgParams != null){
            // A messageId goes both into the custom parameters and into the preselected row.
            if(msgParams.get(MESSAGEID) != null){
                customParams.put(MESSAGEID, msgParams.get(MESSAGEID));
                parameter.setSelectedRow(msgParams.get(MESSAGEID));
            }
        }

        // transfer wins over delegate, and the parameter's value is the key itself. Captions
        // depend on the entity. wf_delegatesetting_ext also turns on right checking and filters
        // rows to assignorid equal to the current user.
        if (StringUtils.isNotEmpty(transfer) || StringUtils.isNotEmpty(delegate)) {
            if (!WfUtils.isEmpty(transfer)) {
                customParams.put(TRANSFER, TRANSFER);
            } else if (!WfUtils.isEmpty(delegate)) {
                customParams.put(DELEGATE, DELEGATE);
            }

            if(HITASKINST.equals(tableType)){
                parameter.setCaption(ResManager.loadKDString("已处理列表", "MessageCenterPlugin_3", "bos-wf-formplugin", new Object[0]));
            }else if(TASK.equals(tableType)){
                parameter.setCaption(ResManager.loadKDString("待处理列表", "MessageCenterPlugin_4", "bos-wf-formplugin", new Object[0]));
            }else if(DELEGATESETTING.equals(tableType)){
                parameter.setHasRight(true);
                parameter.setCaption(ResManager.loadKDString("委托设置列表", "MessageCenterPlugin_6", "bos-wf-formplugin", new Object[0]));
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(new QFilter("assignorid", "=", WfUtils.getCurrentUser()));
                parameter.setListFilterParameter(listFilterParameter);
            }
        }
        // "unread" in any case is passed as readstate; any other message type goes through
        // Long.parseLong, so it must be numeric, and "1001" becomes 1001L. The node name fills the
        // localized "%s列表" caption, which replaces any caption set above because it is set later.
        if (msgParams != null && WfUtils.isNotEmpty(msgType)) {
            if(UNREAD.equalsIgnoreCase(msgType)){//获取未读消息列表
                customParams.put("readstate", msgType);
            }else{
                customParams.put(MSG_TYPE, Long.parseLong(msgType));
            }
            String msgName = (String)msgParams.get("name");
            parameter.setCaption(String.format(ResManager.loadKDString("%s列表", "MessageCenterPlugin_5", "bos-wf-formplugin", new Object[0]), msgName));
        }

        // The cached UUID becomes the list's page id, which lets getView(menupageid) find it
        // later.
        parameter.setCustomParams(customParams);
        parameter.setPageId(menuPageid);
        this.getView().showForm(parameter);
    }

    /**
     * 是否需要打开新的列表界面（只有在进入主界面或者左侧菜单发生变化时才需要打开新的列表界面，否则只需要刷新原来列表即可）
     *
     * @param tableType 表类型
     * @param entityNumber 小应用ID
     * @param folderId 文件夹id
     * @param transfer 转交
     * @param delegate 委托
     * @param msgType 消息类型 可能为id，可能为unread，可能为空
     * @param msgParams 消息类型所有数据
     * @return
     */
    public boolean isNeedOpenNewPage(String tableType, String entityNumber, String folderId, String transfer, String delegate, String msgType,Map<String,Object> msgParams) {

        // Missing cache entries count as "". The requested and cached values are joined without
        // separators and compared ignoring case. A cached "wf_task" with the rest empty against a
        // request for "wf_hitaskinst" differs, so a new page opens.
        IPageCache pageCache = this.getPageCache();
        String cacheTableType = pageCache.get("tableType");
        cacheTableType = StringUtils.isEmpty(cacheTableType) ? "" : cacheTableType;
        String cacheEntityNumber = pageCache.get(ENTITY_NUMBER);
        cacheEntityNumber = StringUtils.isEmpty(cacheEntityNumber) ? "" : cacheEntityNumber;
        String cacheFolderId = pageCache.get(FOLDER_ID);
        cacheFolderId = StringUtils.isEmpty(cacheFolderId) ? "" : cacheFolderId;
        String cacheTransfer = pageCache.get(TRANSFER);
        cacheTransfer = StringUtils.isEmpty(cacheTransfer) ? "" : cacheTransfer;
        String cacheDelegate = pageCache.get(DELEGATE);
        cacheDelegate = StringUtils.isEmpty(cacheDelegate) ? "" : cacheDelegate;
        String cacheMsgType = pageCache.get(MSG_TYPE);
        cacheMsgType = StringUtils.isEmpty(cacheMsgType) ? "" : cacheMsgType;

        String state = tableType + entityNumber + folderId + transfer + delegate + msgType;
        String preState = cacheTableType + cacheEntityNumber + cacheFolderId + cacheTransfer + cacheDelegate + cacheMsgType;

        /**
         * 是否包含消息id
         */
        boolean hasMessageId = false;

        // Any non-blank messageId forces a new page so that row can be preselected.
        if(msgParams != null && StringUtils.isNotBlank(msgParams.get(MESSAGEID)) ){
            hasMessageId = true;
        }
        boolean hasChildViewExist = false;

        String menuPageid = pageCache.get(MENUPAGEID);
        // The list counts as existing only if the cached id is non-blank and still resolves to a
        // view.
        if (StringUtils.isNotBlank(menuPageid) && this.getView().getView(menuPageid) != null) {
            hasChildViewExist = true;
        }
        return !state.equalsIgnoreCase(preState) || !hasChildViewExist || hasMessageId;

    }

    /**
     * 未刷新过导航数据时加载数据
     */
    private void setNavigationData() {
        // Fetches only when the flag is not "1", and always clears it afterwards, so one flush set
        // by updateNavAndList spares exactly one reload.
        String hasFlushNavigationData = this.getPageCache().get("hasFlushNavigationData");
        if (hasFlushNavigationData == null || !"1".equals(hasFlushNavigationData)) {
            setNavigationData("", "");
        }
        this.getPageCache().remove("hasFlushNavigationData");
    }

    /**
     * 设置左侧菜单的节点数据
     */
    private void setNavigationData(String selectedTab, String expandItem) {
        // The user id must be a numeric string. The "task" tree joins the task, transfer, delegate
        // and custom groups in that order; the "message" tree comes from the message service.
        String uid = RequestContext.get().getUserId();
        WFNavigationBar bar = getControl(WFNAVIGATIONBARAP);
        long userId = Long.parseLong(uid);
        HashMap<String,List> map = new HashMap<String, List>();
        // 待办
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        /**
         * <k,v>
         * <task,task/transfer/delegate/custom>
         * <message,msgList>
         */
        HashMap<String, List<TaskCenterNavigationEntity>> taskData = wfService.getTaskService().getMCNavigationData(userId);
        List<NavigationTreeNode> taskNodes = Navigationutils.getNavigationNodes(taskData.get("task"));
        List<NavigationTreeNode> transfer = Navigationutils.getNavigationNodes(taskData.get(TRANSFER));
        taskNodes.addAll(transfer);
        List<NavigationTreeNode> delegateNode = Navigationutils.getNavigationNodes(taskData.get(DELEGATE));
        taskNodes.addAll(delegateNode);

        List<NavigationTreeNode> customs = Navigationutils.getNavigationNodes(taskData.get("custom"));
        taskNodes.addAll(customs);
        map.put("task", taskNodes);

        //消息
        MessageCenterService messageService = ServiceFactory.getService(MessageCenterService.class);
        List<NavigationTreeNode> msgNodes = messageService.getMsgNavigationNodes(uid);
        map.put(MESSAGE, msgNodes);

        // 设置默认打开代办还是消息分类的第一条记录
        IPageCache pageCache = this.getPageCache();


        // For the task or message tab, the first node's id and name are cached as defaults for
        // updateNavAndList, so that tree must not be empty or get(0) throws. With "" nothing is
        // cached.
        if(TabTypeEnum.TASKTYPEENUM.value.equals(selectedTab)){
            pageCache.put(DEFAULT_MSG_TYPE_ID,taskNodes.get(0).getId());
            pageCache.put(DEFAULT_MSG_TYPE_NAME,taskNodes.get(0).getName());
        }else if(TabTypeEnum.MSG.value.equals(selectedTab)){
            pageCache.put(DEFAULT_MSG_TYPE_ID,msgNodes.get(0).getId());
            pageCache.put(DEFAULT_MSG_TYPE_NAME,msgNodes.get(0).getName());
        }

        bar.setData(map,selectedTab,expandItem);
    }
    /**
     * 展示协同工作页面
     */
    @SuppressWarnings("unchecked")
    private void showTeamWork() {
        // 左侧页签
        Tab apptabs = (Tab)this.getView().getControl(SUBMAINTAB);
        // Builds the client payload from the tab container's current tab. On the main tab the form
        // id is the tab key itself. On another tab the view is fetched without plugins, and a
        // missing view ends the method with nothing sent. A missing tab container sends an empty
        // payload.
        Map<String, Object>  parseResult = new HashMap<>(8);
        if(apptabs != null){
            String billFormId = null;
            String currentTab = apptabs.getCurrentTab();
            String bizDataId = null;
            // appId comes from the YZJAppID system property. A trailing "/" is cut from the domain
            // URL so the bill link below does not get a double slash: "a/ctx/" becomes "a/ctx".
            String appId = System.getProperty("YZJAppID");
            String domainUrl = UrlService.getDomainContextUrl();
            if (kd.bos.util.StringUtils.isNotEmpty(domainUrl) && domainUrl.endsWith("/")) {
                domainUrl =  domainUrl.substring(0, domainUrl.length() - 1);
            }
            StringBuilder authCode = new StringBuilder();
            if(APPMIANTAB.equals(currentTab)){
                billFormId = APPMIANTAB;
            }else{
                IFormView view =  this.getView().getViewNoPlugin(currentTab);
                if(view == null)
                {
                    return;
                }

                // List views give their bill form id. Other views get it from
                // getBillFormIdFromView, and their record id from the "businesskey" cache entry,
                // or else the pkId parameter.
                if(view instanceof ListView){
                    billFormId = ((ListView) view).getBillFormId();
                }else{

                    billFormId = getBillFormIdFromView(view);
                    Object pkId = view.getPageCache().get("businesskey");
                    //detail staic box
                    if(StringUtils.isBlank(pkId)){
                        pkId = view.getFormShowParameter().getCustomParam("pkId");
                    }
                    // A failed metadata lookup is only logged; a non-empty display name becomes
                    // billName.
                    MainEntityType mainEntityType = null;
                    try{
                        mainEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
                        if(mainEntityType != null
                                && mainEntityType.getDisplayName() != null
                                && StringUtils.isNotEmpty(mainEntityType.getDisplayName().getLocaleValue())){
                            parseResult.put(BILL_NAME,mainEntityType.getDisplayName().getLocaleValue());
                        }
                    }catch (Exception e){
                        logger.info("MessageCenterPlugin_showTeamWork : mainEntityType is null");
                    }
                    // Record details are read only when pkId is non-null, not "0", and the form id
                    // is non-blank. authCode gets the record id, the create time in milliseconds
                    // and the creator id appended in that order, each only if present: id 100 and
                    // creator 5 with no create time give "1005".
                    if((null != pkId) && !"0".equals(pkId) && StringUtils.isNotBlank(billFormId) ){
                        bizDataId = String.valueOf(pkId);
                        authCode.append(bizDataId);
                        DynamicObject obj = null;
                        try{
                            obj = BusinessDataServiceHelper.loadSingle(bizDataId, billFormId);
                        }catch(Exception e){
                            logger.info("MessageCenterPlugin_showTeamWork : DynamicObject is null");
                        }
                        if(obj != null){
                            Date createTime = null;
                            DynamicObject creator = null;
                            String billno = null;
                            DynamicPropertyCollection property = obj.getDataEntityType().getProperties();
                            // Each property read has its own try, so one missing property does not
                            // stop the others.
                            try{
                                createTime = obj.getDate("createtime");
                            }catch(Exception e){
                                logger.info("MessageCenterPlugin_showTeamWork : createtime is null");
                            }
                            try{
                                creator = obj.getDynamicObject("creator");
                            }catch(Exception e){
                                logger.info("MessageCenterPlugin_showTeamWork : creator is null");
                            }
                            if(property.containsKey("billno")){
                                billno = obj.getString("billno"); //获取单据编号
                            }
                            if(createTime != null){
                                authCode.append(createTime.getTime()); //获取单据创建时间戳
                                // The create time is split into yyyyMMdd and HHmmss strings.
                                parseResult.put("createDate",DateFormatUtils.format(createTime,"yyyyMMdd"));
                                parseResult.put("createTime",DateFormatUtils.format(createTime,"HHmmss"));
                            }
                            if(creator != null){
                                authCode.append(creator.get("id")); //获取单据创建者
                                parseResult.put("creatorId",creator.get("id"));
                                // The creator name is taken from the zh_CN locale value only.
                                OrmLocaleValue nameLocalVal = (OrmLocaleValue) creator.get("name");
                                String name = nameLocalVal.get("zh_CN");
                                parseResult.put(USERNAME,name);
                                parseResult.put("creatorName",name);
                            }
                            if(kd.bos.util.StringUtils.isNotEmpty(billno)){
                                // The bill number follows a dash: name "Expense" and billno "B01"
                                // give "Expense-B01"; if no display name was found the prefix is
                                // "null".
                                parseResult.put(BILL_NAME,parseResult.get(BILL_NAME) + "-" + billno);
                            }
                            // 缓存分享单据所需数据
                            Map<String, Object> data = new HashMap<>(16);
                            // These share fields are cached as JSON under toShareForm for
                            // showShareForm. They are written only when the record loads.
                            data.put(SHARE_PK_ID,bizDataId);
                            data.put(SHARE_FORM_ID,billFormId);
                            data.put(SHARE_BILL_NAME,parseResult.get(BILL_NAME));
                            getPageCache().put(TO_SHARE_FORM,SerializationUtils.toJsonString(data));
                        }
                        // The bill link is built whenever pkId passed the check above, even if
                        // loading the record failed.
                        parseResult.put("billLink",domainUrl + "/index.html?pkId=" + bizDataId +
                                "&formId=" + billFormId + "&appId=" + appId);
                    }
                }
                // For views that gave no form id, the form id of the view itself is used.
                if(billFormId == null){
                    billFormId = view.getFormShowParameter().getFormId();
                }
            }
            // The current user is fetched by the numeric id from the request context.
            String dataCenterId = RequestContext.get().getAccountId();
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(Long.parseLong(RequestContext.get().getUserId()));
            List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, new String[]{"id", "eid",USERNAME, PICTUREFIELD,"name"}, null);
            // Without a record id, the form id stands in as bizDataId, and the form id plus
            // account id are appended to authCode, so form "wf_task" with account "acc" adds
            // "wf_taskacc".
            if(StringUtils.isEmpty(bizDataId) || "0".equals(bizDataId)){ //如果业务数据id为空，取单据id当作业务数据id
                bizDataId = billFormId;
                StringBuilder temp = new StringBuilder(bizDataId).append(dataCenterId);
                authCode.append(temp);  //获取 单据定位数据
            }
            parseResult.put("bizDataId",bizDataId);   //业务数据id（businessDataId、bizDataId 在调用相关接口时批量传入的参数名称）
            parseResult.put("dataCenterId",dataCenterId);
            parseResult.put("oid",RequestContext.get().getUserOpenId());    //openid 管理平台应用唯一标识 必填
            parseResult.put("appId",appId); //appid 软件使用平台的应用 ID，客户端没有
            // User fields come from the first returned row. The name is read from zh_CN, and the
            // avatar is "" when no avatar map comes back.
            if(null != userInfoList && !userInfoList.isEmpty()){
                parseResult.put("userId",userInfoList.get(0).get("id"));  //用户
                parseResult.put("eid",userInfoList.get(0).get("eid"));
                OrmLocaleValue nameLocalVal = (OrmLocaleValue) userInfoList.get(0).get("name");
                String name = nameLocalVal.get("zh_CN");
                parseResult.put(USERNAME,name);
                Map<Long, String> photoUrlMap = UserServiceHelper.getUserAvatarPath(userIds, true);
                if (photoUrlMap != null) {
                    parseResult.put(PICTUREFIELD, photoUrlMap.get(userIds.get(0)));
                } else {
                    parseResult.put(PICTUREFIELD,"");
                }
            }
            // authCode is put in as the StringBuilder itself, not as a String.
            parseResult.put("authCode",authCode);
        }
        // The payload is sent under this page's id as the showTeamWork client action and logged at
        // info level in full.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> params = new HashMap<>();
        params.put(PAGE_ID,this.getView().getPageId());
        params.put("data",parseResult);
        logger.info(params.toString());
        proxy.addAction(SHOW_TEAM_WORK,params);
    }

    private String getBillFormIdFromView(IFormView view){

        // The form id is the first non-blank value found, in this order: entityNumber custom
        // parameter, then the entityNumber, entitynumber, formkey and formKey cache entries, and
        // finally the formId custom parameter.
        if( StringUtils.isNotBlank((String)view.getFormShowParameter().getCustomParam(ENTITY_NUMBER))){
            return (String) view.getFormShowParameter().getCustomParam(ENTITY_NUMBER);
        }else if(StringUtils.isNotBlank(view.getPageCache().get(ENTITY_NUMBER))){
            return view.getPageCache().get(ENTITY_NUMBER);
        }else if(StringUtils.isNotBlank(view.getPageCache().get("entitynumber"))){
            return view.getPageCache().get("entitynumber");
        }
        else if(StringUtils.isNotBlank( view.getPageCache().get("formkey"))){
            return view.getPageCache().get("formkey");
        }
        else if(StringUtils.isNotBlank( view.getPageCache().get("formKey"))){
            return view.getPageCache().get("formKey");
        }
        else {
            return (String) view.getFormShowParameter().getCustomParams().get("formId");

        }

    }
    @SuppressWarnings("unchecked")
    private void showShareForm(){
        // Without share data cached by an earlier showTeamWork, a tip is shown and nothing opens.
        // Otherwise the cached map becomes the custom parameters of the modal bos_share_form.
        String shareFormStr = this.getPageCache().get(TO_SHARE_FORM);
        if(StringUtils.isBlank(shareFormStr)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("无效的单据", "MessageCenterPlugin_14", "bos-wf-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> shareForm = (Map<String, Object>)SerializationUtils.fromJsonString(shareFormStr, Map.class);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_share_form");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParams(shareForm);
        this.getView().showForm(fsp);
    }


}
