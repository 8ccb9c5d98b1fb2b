/*
 * Looks up a chosen user's remote to-do tasks through MessageServiceHelper.queryDDTask and lists
 * them in an entry grid. On the query button it finds the user's open id in the IM mapping table,
 * then pages through the remote service 50 tasks at a time until no more are reported. Unless the
 * status is -1, the results are matched with locally stored to-do records by to-do id. Remote
 * tasks fill the first rows and gain the local task, process instance and create date when
 * matched, and local records with no remote match are appended after them.
 */
package kd.bos.workflow.monitor.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;

public class WorkflowSearchDDTaskListPlugin extends AbstractWorkflowPlugin{
	
	private static final String BTN_QUERY = "btnquery";
	
	private static final String BTN_QUERY_AGAIN = "btnqueryagain";

	private static final String USER_ID = "user";
	
	private static final String ENTRY_ENTITY =  "entryentity";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//注册监听
		addClickListeners(BTN_QUERY);
	    //注册选人控件添加自定义参数
	    WorkflowUserUtil.showUsersAddCustomParam(getView(), new String[] {USER_ID});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(Boolean.FALSE, new String[] { BTN_QUERY_AGAIN });
		getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, 1);
	}
	
	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if(BTN_QUERY.equals(key)){
			query();
		}
	}

	private void query() {
		// The grid is cleared before any check, so a missing user or open id leaves it empty.
		getModel().deleteEntryData(ENTRY_ENTITY);
		DynamicObject userObject = (DynamicObject) getModel().getValue(USER_ID);
		if(null == userObject){
			getView().showErrorNotification(ResManager.loadKDString("用户不可为空", "WorkflowSearchDDTaskListPlugin_1", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		String userId = userObject.getPkValue().toString();
		String openId = getOpenIdByUserId(userId);
		if(WfUtils.isEmpty(openId)){
			getView().showErrorNotification(ResManager.loadKDString("该用户的钉钉账号为空", "WorkflowSearchDDTaskListPlugin_2", "bos-wf-formplugin", new Object[] {}));
			return;
		}
		boolean statusZero = true;
		// The status field holds a string that is parsed to long and passed straight to the remote
		// query.
		long status = Long.parseLong((String)getModel().getValue("status"));
		if(status == -1l){
			//状态为-1时不关联本地保存的待办记录
			statusZero = false;
		}
		boolean hasMore = false;
		//已查询到的数据量，也作为下次查询的偏移量
		int pageSize = 0;
		//存储所有的待办数据
		List<Map<String,String>> resultData = new ArrayList<>();
		//记录查询到的数据待办id，用于筛选
		Set<String> todoIds = new HashSet<>();
		//分页查
		do{
			// Each call asks for 50 tasks from offset pageSize, the count received so far; after
			// two full pages, the third call uses offset 100.
			long count = 50l;
			long offSet = pageSize;
			Map<String,Object> retObject = MessageServiceHelper.queryDDTask(openId, offSet, count, status);
			//返回结果及错误码都不为空时处理
			if(null != retObject && null != retObject.get("errcode")){
				long errcode = (long)retObject.get("errcode");
				if(0l == errcode){
					// has_more from the service is overridden to false when a page has fewer than
					// 50 tasks or none.
					hasMore = (boolean)retObject.get("has_more");
					@SuppressWarnings("unchecked")
					List<Map<String,String>> results = (List<Map<String,String>>)retObject.get("result");
					if(null != results && results.size() > 0){
						int retSize = results.size();
						resultData.addAll(results);
						for(int i = 0;i<retSize;i++){
							Map<String,String> m = results.get(i);
							todoIds.add(m.get("taskId"));
						}
						pageSize += retSize;
						if(retSize < 50){
							hasMore = false;
						}
					}else{
						hasMore = false;
					}
				}else{
					//异常处理
					getView().showErrorNotification(ResManager.loadKDString("接口调用失败！errcode:", "WorkflowSearchDDTaskListPlugin_3", "bos-wf-formplugin", new Object[] {})+errcode+",errmsg:"+retObject.get("errmsg").toString());
					// A non-zero errcode shows the code and message and returns before any rows
					// are made, dropping the pages already fetched.
					return;
				}
			}else{
				hasMore = false;
			}
		}while(hasMore);
		//处理结果数据
		Map<String,Map<String,String>> partA = new HashMap<>();
		// partA holds local records, keyed by to-do id, that also appear in the remote result;
		// partB holds the rest in list order.
		List<Map<String,String>> partB = new ArrayList<>();
		//关联本地保存的待办记录
		if(statusZero){
			//获取本地保存的钉钉待办记录
			List<Map<String,String>> records = getDingTodoRecords(userId);
			if(null != records && records.size() > 0){
				for(Map<String,String> m:records){
					String todoId = m.get("todoid");
					//属于第一类数据
					if(todoIds.contains(todoId)){
						partA.put(todoId, m);
					}else{
						partB.add(m);
					}
				}
			}
		}
		
		// The row count is remote tasks plus unmatched local records, so 120 remote and 3
		// unmatched give 123 rows; a total of zero leaves the grid empty.
		int totalSize = pageSize + partB.size();
		if(totalSize == 0){
			return;
		}
		getModel().batchCreateNewEntryRow(ENTRY_ENTITY, totalSize);
		// Rows 0 to pageSize - 1 follow resultData in order, and resultData holds exactly pageSize
		// entries because both grow by the same retSize.
		for(int i = 0;i<pageSize;i++){
			Map<String,String> item = resultData.get(i);
			getModel().setValue("todoid", item.get("taskId"), i);
			getModel().setValue("dprocinstid", item.get("instanceId"), i);
			getModel().setValue("title", item.get("title"), i);
			Map<String,String> aMap = partA.get(item.get("taskId"));
			if(statusZero && null != aMap){
				getModel().setValue("taskid", aMap.get("taskid"), i);
				getModel().setValue("procinstid", aMap.get("procinstid"), i);
				getModel().setValue("createdate", aMap.get("createdate"), i);
			}
		}
		// Unmatched local records start at index pageSize, so they never overwrite remote rows.
		int signIndex = pageSize;
		if(null != partB && partB.size() > 0){
			for(Map<String,String> bMap : partB){
				getModel().setValue("todoid", bMap.get("todoid"), signIndex);
				getModel().setValue("taskid", bMap.get("taskid"), signIndex);
				getModel().setValue("procinstid", bMap.get("procinstid"), signIndex);
				getModel().setValue("createdate", bMap.get("createdate"), signIndex);
				signIndex++;
			}
		}
	}
	
	private String getOpenIdByUserId(String userId) {
		String openId = "";
		List<Object> params = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		// Reads the open id from the IM mapping row with type id 2 for this user; if several rows
		// match, the first is used, and if none match, an empty string is returned.
		sb.append("SELECT FOpenID FROM t_bas_immapping WHERE FIMTypeID =2 AND FUserID = ?");
		params.add(Long.parseLong(userId));
		DynamicObjectCollection ObjectCollection = null;
		DataSet ds = DB.queryDataSet("DingdingCommonUtil.getOpenIds.queryDingOpenId", DBRoute.base, sb.toString(),
				params.toArray());
		try {
			ObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
		} finally {
			// The DataSet is closed in finally even when the conversion throws.
			ds.close();
		}
		if (ObjectCollection != null && !ObjectCollection.isEmpty()) {
			openId = ObjectCollection.get(0).getString("FOpenID");
		}

		return openId;
	}
	
	private List<Map<String,String>> getDingTodoRecords(String userId){
		List<Map<String,String>> retList = new ArrayList<>();
		
		String selectFields = "userid,procinstid,taskid,dtodoid,createdate";
		QFilter idFilter = new QFilter("userid", "=", Long.parseLong(userId));
		QFilter[] filters = {idFilter};
		DynamicObjectCollection ObjectCollection = QueryServiceHelper.query("wf_msg_dingtodo", selectFields, filters);
		if (ObjectCollection != null && !ObjectCollection.isEmpty()) {
			for(DynamicObject dObject:ObjectCollection){
				Map<String,String> m = new HashMap<>();
				m.put("procinstid", dObject.getString("procinstid"));
				m.put("taskid", dObject.getString("taskid"));
				m.put("todoid", dObject.getString("dtodoid"));
				m.put("createdate", dObject.getString("createdate"));
				retList.add(m);
			}
		}
		return retList;
	}
}
