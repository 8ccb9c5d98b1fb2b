/*
 * Base plugin for dialogs that ask for people plus a text content. It opens the bos_user lookup
 * list, turns the selected rows into id and name pairs, keeps the chosen ids in the page cache
 * under USER_IDS and writes the names into a model field. showBosUserForm gives its close callback
 * an action id, and closedCallBack later passes that id on as the name field's control key, so
 * callers must use that key as the action id. showValidateSubmitResult checks the cached ids and
 * the content field before a submit. showClosePage clears the changed flag, closes the view and
 * removes the cached ids.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class DialogtplForPeopleAndContentPluginUtil extends AbstractWorkflowPlugin {

	public static final String BTNOK = "btnok";
	public static final String BTNCANCEL = "btncancel";
	private static final String BOS_USER = "bos_user";
	private static final String BOS_LISTF7 = "bos_listf7";
	private static final String BOS_USER_WIDTH = "960";
	private static final String BOS_USER_HEIGHT = "580";
	public static final String USER_IDS = "user_ids";
    
    /**
     * 对人和内容值校验
     * @param msgControlName 内容控件名称
     * @return true：通过   false：未通过
     */
    public boolean showValidateSubmitResult(String msgControlName) {

		// USER_IDS is filled only by setCloseCallBackDataForPerson, so this fails until a person
		// has been picked.
		if (WfUtils.isEmpty(getPageCache().get(USER_IDS))) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请选择人员！", "DialogtplForPeopleAndContentPluginUtil_1", "bos-wf-formplugin", new Object[0]));
			return false;
		}

		// The content field must hold an ILocaleString, as the cast requires.
		ILocaleString circulationMsg = (ILocaleString) this.getModel().getValue(msgControlName);
		if (WfUtils.isEmpty(circulationMsg)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入内容！", "DialogtplForPeopleAndContentPluginUtil_2", "bos-wf-formplugin", new Object[0]));
			return false;
		}

        return true;
    }
 
    /**
     * 提交后回到正常页面
     */
    public void showClosePage() {
    	// Marks the model unchanged before closing, so the dialog's edits are not left as pending
    	// changes at close.
    	getModel().setDataChanged(false);
    	this.getView().close();
		
    	// 删除缓存
    	showDeletePageCache();
    }
	
	/**
	 * 删除缓存
	 */
	private void showDeletePageCache() {
		getPageCache().remove(USER_IDS);
	}
	
	/**
	 * 打开人员选择页面
	 * @param isMultiSelect 是否多选
	 * @param caption 页面标题
	 * @param closeCallBackActionId closeEven的actionId
	 * @param selectedDatas 选中的数据
	 */
    public void showBosUserForm(Boolean isMultiSelect, String caption, String closeCallBackActionId, String selectedDatas) {
        ListShowParameter para = new ListShowParameter();
        // Lookup mode makes the list return its selected rows as a ListSelectedRowCollection, the
        // type getReturnDataFromBosUser accepts.
        para.setLookUp(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setBillFormId(BOS_USER);
        para.setFormId(BOS_LISTF7);
        para.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth(BOS_USER_WIDTH);
        css.setHeight(BOS_USER_HEIGHT);
        para.getOpenStyle().setInlineStyleCss(css);
        para.setMultiSelect(isMultiSelect);
        para.setCloseCallBack(new CloseCallBack(this, closeCallBackActionId));
        para.setCaption(caption);
        // selectedDatas is a comma-separated list of primary keys to preselect; "101,102"
        // preselects keys 101 and 102.
        if (!WfUtils.isEmpty(selectedDatas)) {
        	String[] pkIds = selectedDatas.split(",");
        	 para.setSelectedRows(pkIds);
        }
        this.showForm(para);
    }
    
    /**
	 * 关闭弹框回调赋值用户名字段
	 */
    @Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A null return, for example when the picker is closed without choosing, leaves the field
		// and cache untouched. This path passes no existing-user or task-owner lists.
		if (e.getReturnData() != null) {
			setCloseCallBackDataForPerson(
					getReturnDataFromBosUser(e.getReturnData()),
					e.getActionId(), null, null);
		}
	}

    /**
     * 设置人返回值数据
     * @param returnDataList 返回值list对象
     * @param userNameControl 用户控件名称
     * @param existUserIds （选人选方案）已经存在的用户Id
     * @param taskOwnerIds （选人选方案）当前待办关联自动流程任务拥有者。
     */
    public void setCloseCallBackDataForPerson(
			List<Map<String, Object>> returnDataList, String userNameControl, List<Long> existUserIds, List<Long> taskOwnerIds) {
        String returnDataUserId=null, returnDataUserName=null, errorTips;
        
        // An empty selection clears both the name field and the cached ids.
        if (WfUtils.isNotEmptyForCollection(returnDataList)) {
    		// key：errorTips，returnDataUserName，returnDataUserId
    		Map<String, Object> data = ApprovalPluginUtil.getNotRepeatDataForUser(returnDataList, existUserIds, taskOwnerIds);
    		errorTips = (String) data.get("errorTips");
    		returnDataUserName = (String) data.get("returnDataUserName");
    		returnDataUserId = (String) data.get("returnDataUserId");
            // Shows the tip from the duplicate check for three seconds, but processing continues.
            if (WfUtils.isNotEmptyString(errorTips)) {
                this.getView().showTipNotification(errorTips, 3000);
            }
            
            // The cache and field are updated only when at least one name came back; otherwise
            // they keep their earlier values.
            if (0 != returnDataUserName.length()) {
    		    getPageCache().put(USER_IDS, returnDataUserId);
            	getModel().setValue(userNameControl, returnDataUserName);
            }
        } else {
        	getModel().setValue(userNameControl, "");
        	this.showDeletePageCache();
        }
    }
    
    /**
     * 从用户返回值中获取数据
     * @return List<Map<String, Object>>
     */
	public List<Map<String, Object>> getReturnDataFromBosUser(Object returnData) {
    	List<Map<String, Object>> returnDataList = new ArrayList<Map<String, Object>>();
        ListSelectedRowCollection collection = null;
        // Any return data that is not a ListSelectedRowCollection yields an empty list.
        if (returnData instanceof ListSelectedRowCollection) {
            collection = (ListSelectedRowCollection)returnData;
        }

        if (null == collection || 0 == collection.size()) {
            return returnDataList;
        }
        Object returnPkValue = null;
        Object returnName = null;
        Object returnId = null;
        Map<String, Object> returnDataMap = null;
        Map<String, Object> noRepeatMap = new HashMap<String, Object>();
        DynamicObject model = null;
        // The bos_user metadata is fetched once, and each selected primary key is then loaded as
        // reference data against it.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(BOS_USER);
        for (ListSelectedRow selectedRow : collection) {
        	returnDataMap = new HashMap<String, Object>();
        	returnPkValue = selectedRow.getPrimaryKeyValue();
            model = getModel().loadReferenceData(dt, returnPkValue);
            returnId = model.get("id"); 
		    // 剔除重复的数据
            if (!noRepeatMap.containsValue(returnId)) {
		    	returnName = model.get("name");
		        // One selected user without a name stops the whole conversion: a message is shown
		        // and null is returned instead of a partial list.
		        if (WfUtils.isEmptyString(returnName)) {
		            this.getView().showMessage(WFMultiLangConstants.getTipsForUsernameIsNull());
		            return null;
		        }
		        noRepeatMap.put("returnDataUserId", returnId);
		        returnDataMap.put("returnDataUserId", returnId);
		        returnDataMap.put("returnDataUserName", returnName.toString());
		        returnDataList.add(returnDataMap);
		    }
        }
        return returnDataList;
    }
}
