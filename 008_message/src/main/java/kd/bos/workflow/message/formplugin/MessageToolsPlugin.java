/*
 * Backs an admin tool form for message and workflow maintenance, where each button routes through
 * click to one handler. The handlers inspect, overwrite or clear cached message channel, type,
 * template, quantity-summary and top-setting entries; recompute quantity summaries for one user or
 * every enabled user; migrate to-do data; and rewrite bill types and bill names in four workflow
 * entities. User-scoped handlers take the user from a picker field and fall back to the current
 * request user when it is empty. Cache clearing and data migration also write an operation log
 * under the msg_tools entity.
 */
package kd.bos.workflow.message.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageQuantitySummaryUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.message.service.impl.MigrateDBData2WfFromSysImpl;
import kd.bos.workflow.message.service.util.MessageCacheUtils;

public class MessageToolsPlugin extends AbstractFormPlugin implements ItemClickListener {
	/**
	 * Entity number under which addOperateLog records operations from this form.
	 */
	private static final String ENTITYNUMBER = "msg_tools";

	private static final String BTN_MIGRATEDATA = "migratedata";

	private static final String BTN_CLEARCHANNEL = "clearchannel";
	private static final String BTN_CLEARTYPE = "cleartype";
	private static final String BTN_CLEARTPL = "cleartpl";
	private static final String BTN_QUERYCHANNEL = "querychannel";
	private static final String BTN_QUERYTYPE = "querytype";
	private static final String BTN_QUERYTPL = "querytpl";

	/**
	 * Keys from here to QSPSTOPVALUE name controls and fields. CHOOSEUSER, BTN_CORRECTUSER and
	 * CHOOSEPSUSER are user pickers rather than buttons, and the value keys are fields that are
	 * read or filled.
	 */
	private static final String BTN_CORRECTQUANTITYSUM = "correctquantitysum";
	private static final String BTN_CORRECTAllUSERQUANTITYSUM = "correctalllqs";
	private static final String BTN_CORRECTUSER = "correctuser";
	private static final String BTN_QUERYQS = "queryqs";
	private static final String BTN_PUSHQS = "pushqs";
	private static final String BTN_DELETEQS = "deleteqs";
	private static final String BTN_QUERYQSUSER = "queryqsuser";
	private static final String BTN_PUSHQSUSER = "pushqsuser";
	private static final String BTN_DLEETEQSUSER = "deleteqsuser";
	private static final String CHOOSEUSER = "chooseuser";
	private static final String QSVALUE = "qsvalue";
	private static final String QSUSERKEY = "qsuserkey";
	private static final String QSUSERVALUE = "qsuservalue";
	private static final String UPDATETASKBILLTYPE = "updatebilltype";

	private static final String QUEREYPSTOP = "querypstop";
	private static final String PUSHPSTOP = "pushpstop";
	private static final String DELETEPSTOP = "deletepstop";
	private static final String CHOOSEPSUSER = "choosepsuser";
	private static final String QSPSTOPVALUE = "qspsvalue";

	private static final String FIELD_ENTITYNUMBER = "entitynumber";
	/**
	 * Fields loaded for the execution-type entities, whose bill name lives in entrabillname;
	 * TASK_SELECT is the counterpart for task entities, which keep the name in entityname.
	 */
	private static final String EXECUTION_SELECT = "entitynumber, billtype, entrabillname";
	private static final String TASK_SELECT = "entitynumber, billtype, entityname";
	private static final String FIELD_TASKBILLNAME = "entityname";
	private static final String FIELD_EXECUTIONBILLNAME = "entrabillname";
	/**
	 * Entities whose bill type is rewritten; getNeedUpdateBilltypes reads each one's physical
	 * table by prefixing "t_", e.g. wf_task becomes t_wf_task.
	 */
	private static final String[] UPDATEBILLTYPEENTITYARR = { "wf_task", "wf_hitaskinst", "wf_execution",
			"wf_hiprocinst" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key passed here ends up in click; a button left out of this list never fires.
		addClickListeners(new String[] { BTN_MIGRATEDATA, BTN_CLEARCHANNEL, BTN_CLEARTYPE, BTN_CLEARTPL,
				BTN_QUERYCHANNEL, BTN_QUERYTYPE, BTN_QUERYTPL, BTN_CORRECTQUANTITYSUM, BTN_CORRECTAllUSERQUANTITYSUM ,
				BTN_QUERYQS, BTN_PUSHQS, BTN_DELETEQS, BTN_QUERYQSUSER, BTN_PUSHQSUSER, BTN_DLEETEQSUSER ,UPDATETASKBILLTYPE ,
				QUEREYPSTOP, PUSHPSTOP,DELETEPSTOP});

		BasedataEdit bosUserF7 = (this.getControl(BTN_CORRECTUSER));
		// Each of the three user pickers passes externalUserType "all" to the selection form just
		// before it opens.
		bosUserF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
		
		BasedataEdit chooseUser = (this.getControl(CHOOSEUSER));
		chooseUser.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
		
		BasedataEdit choosePsUser = (BasedataEdit) (this.getControl(CHOOSEPSUSER));
		choosePsUser.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			FormShowParameter parameter = beforeF7SelectEvent.getFormShowParameter();
			parameter.setCustomParam("externalUserType", "all");
		});
	}

	@Override
	public void click(EventObject evt) {
		// Dispatches on the clicked control's key; keys with no case are ignored.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case BTN_MIGRATEDATA:
			migrateDataByHandle();
			break;
		case BTN_CLEARCHANNEL:
			clearRedisCache(BTN_CLEARCHANNEL);
			break;
		case BTN_CLEARTYPE:
			clearRedisCache(BTN_CLEARTYPE);
			break;
		case BTN_CLEARTPL:
			clearRedisCache(BTN_CLEARTPL);
			break;
		case BTN_QUERYCHANNEL:
			queryRedisCacheData(BTN_QUERYCHANNEL);
			break;
		case BTN_QUERYTYPE:
			queryRedisCacheData(BTN_QUERYTYPE);
			break;
		case BTN_QUERYTPL:
			queryRedisCacheData(BTN_QUERYTPL);
			break;
		case BTN_CORRECTQUANTITYSUM:
			correctMsgQuantitySummary();
			break;
		case BTN_CORRECTAllUSERQUANTITYSUM:
			correctAllUserQuantitySummary();
			break;
		case BTN_QUERYQS:
			quantitySummaryOpertion(BTN_QUERYQS);
			break;
		case BTN_PUSHQS:
			quantitySummaryOpertion(BTN_PUSHQS);
			break;
		case BTN_DELETEQS:
			quantitySummaryOpertion(BTN_DELETEQS);
			break;
		case BTN_QUERYQSUSER:
			quantitySummaryUserOpertion(BTN_QUERYQSUSER);
			break;
		case BTN_PUSHQSUSER:
			quantitySummaryUserOpertion(BTN_PUSHQSUSER);
			break;
		case BTN_DLEETEQSUSER:
			quantitySummaryUserOpertion(BTN_DLEETEQSUSER);
			break;
		case UPDATETASKBILLTYPE:
			updateBillTypeAndBillName();
			break;
		case QUEREYPSTOP:
			perosnalSettingTopSourceIds(QUEREYPSTOP);
			break;
		case PUSHPSTOP:
			perosnalSettingTopSourceIds(PUSHPSTOP);
			break;
		case DELETEPSTOP:
			perosnalSettingTopSourceIds(DELETEPSTOP);
			break;	
		default:
			break;
		}
	}

	/**
	 * Queries, overwrites or removes the cached top-setting ids for the picked user, or the
	 * current user when none is picked, then reports success for all three operations.
	 */
	private void perosnalSettingTopSourceIds(String opera) {
		// 用户
		Object user = this.getModel().getValue(CHOOSEPSUSER);
		Long userId = 0L;
		if (StringUtils.isBlank(user)) {
			// The context user id is a string, so it is parsed; the picked user's id is read as a
			// string and parsed the same way.
			userId = Long.parseLong(RequestContext.get().getUserId());
		} else {
			userId = Long.parseLong(((DynamicObject) user).getString("id"));
		}
		if (DELETEPSTOP.equals(opera)) {
			// 删除数据
			MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCache(userId);
		} else if (PUSHPSTOP.equals(opera)) {
			// 更新数据
			Object qsUserValue = this.getModel().getValue(QSPSTOPVALUE);
			// Stores the field's text as is, with no format check.
			MsgServiceCacheHelper.putMsgPersonalSettingDataTopIdsCache(userId, (String) qsUserValue);
		} else {
			// 查询数据
			String qsUserValue = MsgServiceCacheHelper.getMsgPersonalSettingDataTopIdsCache(userId);
			// 绑定数据页面
			this.getModel().setValue(QSPSTOPVALUE, qsUserValue);
		}
		this.getView().showSuccessNotification(opera + " is successful");
	}

	/**
	 * Works on a cache entry addressed by the free-text key field rather than a user id; an empty
	 * key field passes a null key. Unlike the other handlers, it shows no notification.
	 */
	private void quantitySummaryUserOpertion(String opera) {
		Object sign = this.getModel().getValue(QSUSERKEY);
		String signKey = null;
		if (sign != null) {
			signKey = String.valueOf(sign);
		}
		if (BTN_DLEETEQSUSER.equals(opera)) {
			MsgServiceCacheHelper.removeUpdateQuantitySummaryUserCache(signKey);
		} else if (BTN_PUSHQSUSER.equals(opera)) {
			Object qsUserValue = this.getModel().getValue(QSUSERVALUE);
			// String.valueOf turns an empty value field into the text "null", which is what gets
			// stored.
			MsgServiceCacheHelper.putUpdateQuantitySummaryUserCache(signKey, String.valueOf(qsUserValue));
		} else {
			// 查询数据
			String qsUserValue = MsgServiceCacheHelper.getUpdateQuantitySummaryUserCache(signKey);
			// 绑定数据页面
			this.getModel().setValue(QSUSERVALUE, qsUserValue);
		}
	}

	/**
	 * Same query/push/delete pattern as the top-settings handler, but on the per-user
	 * quantity-summary cache.
	 */
	private void quantitySummaryOpertion(String opera) {
		// 用户
		Long operationUserId = 0L;
		Object chooseUser = this.getModel().getValue(CHOOSEUSER);
		if (StringUtils.isBlank(chooseUser)) {
			operationUserId = Long.parseLong(RequestContext.get().getUserId());
		} else {
			operationUserId = ((DynamicObject) chooseUser).getLong("id");
		}
		if (BTN_DELETEQS.equals(opera)) {
			// 删除数据
			MsgServiceCacheHelper.removeMsgQuantitySummaryCache(operationUserId);
		} else if (BTN_PUSHQS.equals(opera)) {
			// 更新数据
			Object qsValue = this.getModel().getValue(QSVALUE);
			MsgServiceCacheHelper.putMsgQuantitySummaryCache(operationUserId, String.valueOf(qsValue));
		} else {
			// 查询数据
			String qsValue = MsgServiceCacheHelper.getMsgQuantitySummaryCache(operationUserId);
			// 绑定数据页面
			this.getModel().setValue(QSVALUE, qsValue);
		}
	}

	/**
	 * Rebuilds quantity summaries from business data for every user whose enable flag is '1', in
	 * one call that receives the full id list.
	 */
	private void correctAllUserQuantitySummary() {
		// 获取所有启用的用户
		QFilter[] filters = { new QFilter("enable", "=", '1') };
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id", filters);
		int userSize = 0;
		Long t1 = System.currentTimeMillis();
		List<Long> userIds = new ArrayList<>(users.length);
		for (DynamicObject user : users) {
			userIds.add(user.getLong("id"));
			++userSize;
		}
		MessageQuantitySummaryUtils.correctQuantitySummaryFromBizData(userIds);
		Long t2 = System.currentTimeMillis();
		// Elapsed time is whole seconds from integer division, so a run of 2999 ms reports 0s and
		// one of 3000 ms reports 3s.
		this.getView().showMessage(String.format("Correct All User QuantitySum Is Successful, User Size Is %s, Take Time %ss",
				userSize, (t2 - t1) / 1000));
	}

	/**
	 * Same correction restricted to one user, timed in milliseconds.
	 */
	private void correctMsgQuantitySummary() {
		Long t1 = System.currentTimeMillis();
		// 纠正所选用户，未选择时纠正当前用户
		Long correctUserId = 0L;
		Object correctUser = this.getModel().getValue(BTN_CORRECTUSER);
		if (StringUtils.isBlank(correctUser)) {
			correctUserId = Long.parseLong(RequestContext.get().getUserId());
		} else {
			correctUserId = ((DynamicObject) correctUser).getLong("id");
		}
		List<Long> userIds = new ArrayList<>();
		userIds.add(correctUserId);
		MessageQuantitySummaryUtils.correctQuantitySummaryFromBizData(userIds);
		Long t2 = System.currentTimeMillis();
		this.getView().showMessage(String.format("Correct All User QuantitySum Is Successful, User Is %s, Take Time %sms",
				correctUserId, (t2 - t1)));
	}

	/**
	 * Looks up the cached entry for the number typed in msgnumber and copies its "key" and "value"
	 * into the form. An empty or missing result leaves both fields unchanged.
	 */
	private void queryRedisCacheData(String btnNumber) {
		Object msgNumber = this.getModel().getValue("msgnumber");
		if (StringUtils.isBlank(msgNumber)) {
			// Without a number there is nothing to look up, so the method stops after prompting.
			this.getView().showMessage("Please input target number");
			return;
		}
		Map<String, Object> cacheResult = null;
		if (btnNumber.equalsIgnoreCase(BTN_QUERYCHANNEL)) {
			cacheResult = MessageCacheUtils.queryChannelCacheData((String) msgNumber);
		} else if (btnNumber.equalsIgnoreCase(BTN_QUERYTYPE)) {
			cacheResult = MessageCacheUtils.queryTypeCacheData((String) msgNumber);
		} else if (btnNumber.equalsIgnoreCase(BTN_QUERYTPL)) {
			cacheResult = MessageCacheUtils.queryTemplateCacheData((String) msgNumber);
		}
		if (cacheResult == null || cacheResult.size() == 0) {
			return;
		}
		this.getModel().setValue("msgkey", cacheResult.get("key"));
		this.getModel().setValue("msgvalue", cacheResult.get("value"));
	}

	/**
	 * 迁移代办数据库数据到BOSFlow服务的数据库中
	 */
	private void migrateDataByHandle() {
		MigrateDBData2WfFromSysImpl migrateData = new MigrateDBData2WfFromSysImpl();
		// The migrate step is invoked with all-null arguments, and its result map carries the
		// processed table names as one comma-separated string.
		Map<String, Object> resMap = migrateData.beforeExecuteSql(null, null, null, null);
		String tableName = (String) resMap.get("tableName");
		String description = RequestContext.get().getUserName() + "[" + RequestContext.get().getUserId()
				+ "] migrate sys data to wfs";
		this.addOperateLog(BTN_MIGRATEDATA, description);
		// The table count is the number of comma-separated parts, e.g. "t_a,t_b,t_c" gives 3.
		this.getView().showMessage("migrate sys data to wfs that is successful, \r\n update table size is "
				+ tableName.split(",").length + " this is table name: \r\n" + tableName);
	}

	/**
	 * Each clear button reads its own number field (channelnumber, typenumber or tplnumber) and
	 * clears only that cache, then logs and shows the same description.
	 */
	private void clearRedisCache(String btnNumber) {
		Object msgNumber = null;
		if (btnNumber.equalsIgnoreCase(BTN_CLEARCHANNEL)) {
			msgNumber = this.getModel().getValue("channelnumber");
			MessageCacheUtils.clearMessageChannelCache((String) msgNumber);
		} else if (btnNumber.equalsIgnoreCase(BTN_CLEARTYPE)) {
			msgNumber = this.getModel().getValue("typenumber");
			MessageCacheUtils.clearMessageTypeCache((String) msgNumber);
		} else if (btnNumber.equalsIgnoreCase(BTN_CLEARTPL)) {
			msgNumber = this.getModel().getValue("tplnumber");
			MessageCacheUtils.clearMessageTemplateCache((String) msgNumber);
		}
		String description = String.format("Clear Redis CacheData of %s is OK", msgNumber);
		this.addOperateLog("clearRedisCache", description);
		this.getView().showMessage(description);
	}

	private void addOperateLog(String operateName, String operateDescription) {
		MessageUtils.addOperateLog(ENTITYNUMBER, operateName, operateDescription);
	}
	
	/**
	 * 更新流程相关表的billtype及单据名称
	 */
	private void updateBillTypeAndBillName() {
		// Bill names fetched so far are kept in this map across all four entities, so a number
		// shared by several tables is resolved only once.
		Map<String,LocaleString>  updateBills = new HashMap<>();
		List<String> faillist = new ArrayList<>(UPDATEBILLTYPEENTITYARR.length);
		for(int i = 0; i < UPDATEBILLTYPEENTITYARR.length; i++) {
			List<String> needUpdateBillNumbers = getNeedUpdateBilltypes(UPDATEBILLTYPEENTITYARR[i]);
			// Tables with no mismatched rows are skipped entirely.
			if(!needUpdateBillNumbers.isEmpty()) {
				//有单据名称时才执行更新
				findBillNameByNumbers(needUpdateBillNumbers,updateBills);
				// An empty name map means no names were found, and the table is left untouched
				// rather than counted as failed.
				if(!updateBills.isEmpty()) {
					if(!updateTable(UPDATEBILLTYPEENTITYARR[i], needUpdateBillNumbers,updateBills)) {
						faillist.add(UPDATEBILLTYPEENTITYARR[i]);
					}
				}
			}
		}
		// Reports success only when no table update returned false; otherwise it lists the failed
		// entity numbers.
		if(faillist.isEmpty()) {
			this.getView().showTipNotification("update billtype success");
		}else {
			this.getView().showErrorNotification(String.format("update billtype fail, fail tables is %s", faillist.toString()));
		}
	}
	
	/**
	 * 查询billtype与entitynumber不一致的entitynumber
	 */
	public List<String> getNeedUpdateBilltypes(String tableName){
		// Returns each distinct entity number that has at least one row whose bill type differs
		// from it, read through the workflow database route.
		String sql = String.format("select fentitynumber number from %s where fentitynumber != fbilltype group BY fentitynumber", "t_" + tableName);
		List<String> entityNumbers = new ArrayList<>();
		try(DataSet ds = DB.queryDataSet("MessageToolsPlugin.getNeedUpdateBilltype", DBRoute.workflow, sql)){
			//逐条收集所有需要更新的entitynumber
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()) {
				entityNumbers.add(iter.next().getString("number"));
			}
		}
		return entityNumbers;
	}
	
	/**
	 * 根据单据编码查找尚未取到的单据名称
	 */
	private void findBillNameByNumbers(List<String> needUpdateBillNumbers,Map<String,LocaleString> updateBills) {
		int len = needUpdateBillNumbers.size();
		for(int i = 0; i < len; i++) {
			// Looks a name up only when the map has no non-blank name for that number yet;
			// otherwise the cached one is reused.
			if(StringUtils.isBlank(updateBills.get(needUpdateBillNumbers.get(i)))) {
				updateBills.put(needUpdateBillNumbers.get(i), WfUtils.getEntityNameByNumber(needUpdateBillNumbers.get(i)));
			}
		}
	}

	/**
	 * Sets billtype to the row's own entity number and refreshes the bill name for every
	 * mismatched row. Any exception makes the whole table report false.
	 */
	private boolean updateTable(String dyobj, List<String> updateBilltypes,Map<String,LocaleString> updateBills) {
		try {
			String selectFields;
			String entityNameField;
			// The two task entities keep the bill name in entityname; the other two entities keep
			// it in entrabillname.
			if("wf_task".equals(dyobj) || "wf_hitaskinst".equals(dyobj)) {
				selectFields = TASK_SELECT;
				entityNameField = FIELD_TASKBILLNAME;
			}else {
				selectFields = EXECUTION_SELECT;
				entityNameField = FIELD_EXECUTIONBILLNAME;
			}
			// Selects rows whose entity number is in the mismatch list but whose billtype is not,
			// i.e. the rows that still need rewriting.
			QFilter filter = new QFilter(FIELD_ENTITYNUMBER,"in",updateBilltypes).and("billtype", "not in", updateBilltypes);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dyobj, selectFields, new QFilter[]{filter});
			List<DynamicObject> batchArray = new ArrayList<>(dynamicObjects.length);
			for(int i = 0; i < dynamicObjects.length; i++) {
				dynamicObjects[i].set("billtype", dynamicObjects[i].get(FIELD_ENTITYNUMBER));
				//单据名称取自预先查询的映射
				dynamicObjects[i].set(entityNameField, updateBills.get(dynamicObjects[i].get(FIELD_ENTITYNUMBER)));
				batchArray.add(dynamicObjects[i]);
				// Saves in chunks of 5000. With 12000 rows, saves happen at 5000 and 10000 and the
				// final call saves the remaining 2000; the final save also runs when the batch is
				// empty.
				if(batchArray.size() >= 5000) {
					SaveServiceHelper.save(batchArray.toArray(new DynamicObject[0]));
					batchArray.clear();
				}
			}
			SaveServiceHelper.save(batchArray.toArray(new DynamicObject[0]));
			return true;
		}catch(Exception e) {
			return false;
		}
	}
}
