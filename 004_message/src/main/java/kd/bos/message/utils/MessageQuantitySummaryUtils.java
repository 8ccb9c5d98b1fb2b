/*
 * Keeps per-user message count summaries, held in a cache and in the msg_quantitysum entity, and
 * repairs them when they drift. Normal updates write only to the cache through
 * MessageQuantitySummaryCacheUtils; if that fails, the affected user ids are added to a
 * pending-correction list. Correction works in one of two ways. It can rebuild a user's counts
 * from the workflow tables with grouped SQL counts and rewrite that user's msg_quantitysum rows.
 * Or it can read a pending user list from the cache, write each user's cached summary to the
 * database, and then drop the cached entry if it has not changed meanwhile. Database writes merge
 * new counts into the existing rows so that rows are reused instead of deleted and re-inserted.
 */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.QuantitySummaryInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * All members are static, so no instance is needed, and the logger is the only shared state.
 */
public class MessageQuantitySummaryUtils {
	
	//获取日志记录实例。
    private static Log logger = LogFactory.getLog(MessageQuantitySummaryUtils.class);
    
    //标识待修正消息快照用户不可读可写状态key值
    private static final String notReadWrite = "nrw";
    
    /**
	 * 
	 * 方法描述：消息数量汇总信息更新。
	 * @param quantitySummaryInfos
	 */
 	public static void updateQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos){
 		if(quantitySummaryInfos.size() == 0)
 			return;
		try 
		{
			// Only the cache is written on this path; msg_quantitysum rows are brought in line by
			// the correction methods further down.
			MessageQuantitySummaryCacheUtils.updateQuantitySummaryCache(quantitySummaryInfos);
		} 
		catch(Exception e)
		{
			// Any exception is logged at info level, and every user in the batch is queued for
			// correction, not just the one whose entry failed.
			logger.info("MessageQuantitySummaryUtils updateQSError andMessageIs:" + MessageUtils.getExceptionStacktrace(e));
			//记录待修正消息快照用户
			pushQuantitySummaryErrorUsers(quantitySummaryInfos);
		}
    }
    
 	/**
 	 * 方法描述：记录更新消息快照异常用户数据,用于后续纠正任务修正消息快照
 	 * @param quantitySummaryInfos
 	 */
	private static void pushQuantitySummaryErrorUsers(List<QuantitySummaryInfo> quantitySummaryInfos)
	{
		// Read-modify-write of the whole pending list. Because contains() checks the list as it
		// grows, repeated ids are skipped both against the existing list and within the batch.
		// Example: the stored list is [5] and the batch users are 5, 7, 7, so [5, 7] is pushed
		// back.
		List<Long> errorUserIds = MessageQuantitySummaryCacheUtils.getQuantitySummaryErrorUsers();
		for(QuantitySummaryInfo quantitySummaryInfo : quantitySummaryInfos)
		{
			if(!errorUserIds.contains(quantitySummaryInfo.getUserId()))
				errorUserIds.add(quantitySummaryInfo.getUserId());
		}
		MessageQuantitySummaryCacheUtils.pushQuantitySummaryErrorUsers(errorUserIds);
	}
	
	/**
 	 * 方法描述：数据库更新消息快照信息。
 	 * @param userId;quantitySummaryInfos;isFromCache
 	 */
	private static void updateQuantitySummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos, Boolean isFromCache){
		//加载此用户的消息快照数据
		QFilter[] filters = new QFilter[1];
		// Loads every existing summary row of this user, so the merge below can reuse, update or
		// delete them.
		filters[0] = new QFilter("userid", "=", userId);
		DynamicObject[] qsCollection = BusinessDataServiceHelper.load("msg_quantitysum", 
    		 "id, userid, datatype, billtype, quantitysum", filters);
		
		// Passing false makes the new counts replace the stored quantitysum values rather than add
		// to them.
		updateQuantitySummary(qsCollection, quantitySummaryInfos, Boolean.FALSE);
		
		// Only the rebuild-from-business-data path clears the user's cached summary and
		// pending-correction entry here; the from-cache path decides on cache removal itself after
		// comparing values.
		if(!isFromCache)
		{
			MessageQuantitySummaryCacheUtils.removeQuantitySummaryCache(userId);
			//清除缓存中待修正消息快照的用户数据
	    	MessageQuantitySummaryCacheUtils.removeUpdateQuantitySummaryUserCache(userId);
		}
	
	}
	
	/**
 	 * 方法描述：更新数据库消息快照，减少新增和删除的次数
 	 * @param qsCollection quantitySummaryInfos isChangeSum
 	 */
	private static void updateQuantitySummary(DynamicObject[] qsCollection, 
			List<QuantitySummaryInfo> quantitySummaryInfos, boolean isChangeSum){
		// A failure anywhere in the merge is logged and the users in quantitySummaryInfos are
		// queued again; an empty list queues nobody.
		try{
			// An empty new snapshot means the user has no counts left, so all of their existing
			// rows are deleted.
			if(quantitySummaryInfos.size() == 0)
	    	{
				//新快照为空，删除原快照
				if(qsCollection != null && qsCollection.length > 0)
				{
					List<Long> deleteQsIds = new ArrayList<Long>(qsCollection.length);
					for(DynamicObject qs : qsCollection)
						deleteQsIds.add(qs.getLong("id"));
					DeleteServiceHelper.delete("msg_quantitysum",
							 new QFilter[] { new QFilter("id", "in", deleteQsIds)}); 
				}
	    	}else{//修正消息快照
	    		// deleteQsIds starts as the id of every existing row; each row reused for an
	    		// update is taken back out, so only rows with no matching new entry are deleted at
	    		// the end.
	    		List<Long> deleteQsIds = new ArrayList<Long>(qsCollection.length);
	    		List<DynamicObject> updateQsDynamicObjects = new ArrayList<DynamicObject>(quantitySummaryInfos.size());
	    		//原快照数据
	    		if(qsCollection != null && qsCollection.length > 0){
				    for(DynamicObject qs : qsCollection)
						deleteQsIds.add(qs.getLong("id"));
	
					// For each new entry, a matching existing row has the same userid and datatype
					// and a billtype that is either equal or is "transfer" or "delegate". For
					// transfer and delegate rows, wrapMsgQuantitySummarys stores the datatype as
					// the billtype.
					for(QuantitySummaryInfo qsInfo : quantitySummaryInfos){
						boolean isExitDB = Boolean.FALSE;
						//DB差集
						for(DynamicObject qsObj : qsCollection){
							Long userId = qsObj.getLong("userid");
							String dataType = qsObj.getString("datatype");
							if(userId.equals(qsInfo.getUserId()) && dataType.equals(qsInfo.getDataType())){
								String billType = qsObj.getString("billtype");
								if(billType.equals("transfer") || billType.equals("delegate") || billType.equals(qsInfo.getBillType())){
			
									isExitDB = Boolean.TRUE;
									int newCount = 0;
									// With isChangeSum the entry acts as a delta: stored 3 plus
									// entry 2 gives 5; without it, the result is 2. The only shown
									// caller passes false.
									if(isChangeSum)
										newCount = qsObj.getInt("quantitysum") + qsInfo.getQuantitysum();
									else
									  newCount = qsInfo.getQuantitysum();
				
									// A zero result leaves the loop with isExitDB already true, so
									// no new row is built, and the row's id stays in deleteQsIds,
									// so the row is deleted. Example: stored 3 plus a delta of -3.
									if(newCount == 0)
										break;
									qsObj.set("quantitysum", newCount);
				
									updateQsDynamicObjects.add(qsObj);
									// The id is removed by value: a long argument cannot match
									// remove(int), so the remove(Object) overload is used.
									deleteQsIds.remove(qsObj.getLong("id"));
									// Each new entry updates at most one existing row.
									break;
								}
	
							}
						}
							
					    // No matching row was found, so a fresh, unsaved row is built for this
					    // entry.
					    if(!isExitDB)
							updateQsDynamicObjects.add(packQuantitySumObject(qsInfo));
					}
	
			    }else{
					//原快照无消息，新增快照
					for(int i = 0; i < quantitySummaryInfos.size(); i++){
						// There are no existing rows, so every entry becomes a new row.
						QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
						updateQsDynamicObjects.add(packQuantitySumObject(qsInfo));
					}
				}
		 	
				// 更新快照数据
				if (updateQsDynamicObjects.size() > 0) {
					// Updated and new rows are saved in one call before the leftover rows are
					// deleted.
					DynamicObject[] qm = new DynamicObject[updateQsDynamicObjects.size()];
					SaveServiceHelper.save(updateQsDynamicObjects.toArray(qm));
				}
  		
				// 删除原快照
				if (deleteQsIds.size() > 0)
					DeleteServiceHelper.delete("msg_quantitysum",
							new QFilter[] { new QFilter("id", "in", deleteQsIds) });	   		
		    }
		}catch(Exception e){
			// Logged at error level; the same users are queued for a later correction pass.
			logger.error("MessageQuantitySummaryUtils UpdateDBQSError, andMessageIs:" 
						+ MessageUtils.getExceptionStacktrace(e));
			//记录待修正消息快照用户
			pushQuantitySummaryErrorUsers(quantitySummaryInfos);
		}
     
	}
	
    /**
     * Copies the four summary fields into a new, unsaved msg_quantitysum object; the row is stored
     * only when the caller saves it.
     */
    private static DynamicObject packQuantitySumObject(QuantitySummaryInfo quantitySummaryInfo){
    	DynamicObject qs = BusinessDataServiceHelper.newDynamicObject("msg_quantitysum");
    	
    	qs.set("userid", quantitySummaryInfo.getUserId());
    	qs.set("datatype", quantitySummaryInfo.getDataType());
    	qs.set("billtype", quantitySummaryInfo.getBillType());
    	qs.set("quantitysum", quantitySummaryInfo.getQuantitysum());
    	return qs;
    }
    
    /**
     * 
     * 方法描述：集中式消息提醒，获取消息快照。
     * @param userId
     * @return
     */
    public static List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId){
    	// Answered from the cache alone; no database read happens here.
    	return MessageQuantitySummaryCacheUtils.getQuantitySummaryCache(userId);
    }
    
    /**
     * 方法描述：按消息类型查询消息快照
     * @param userId；dataType
     */
    public static List<QuantitySummaryInfo> getMsgQuantitySummary(Long userId, String dataType){
        
    	// Filters the cached list by datatype, ignoring case. A null dataType throws here, because
    	// equalsIgnoreCase is called on it.
    	List<QuantitySummaryInfo> qsInfos = MessageQuantitySummaryCacheUtils.getQuantitySummaryCache(userId);
    	
    	//按类型筛选数据
    	List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<QuantitySummaryInfo>();
    	for(QuantitySummaryInfo quantitySummaryInfo : qsInfos){
    		 if(dataType.equalsIgnoreCase(quantitySummaryInfo.getDataType()))
    			 quantitySummaryInfos.add(quantitySummaryInfo);
    	}
    	return quantitySummaryInfos;
    }
    
    //数据纠正查询sql
    private static DynamicObjectCollection getMsgQuantitySummary(String sql, Object[] params){
		// Stays null when the query or the conversion fails; wrapMsgQuantitySummarys treats null
		// as "no rows".
		DynamicObjectCollection dataCollection = null;
		try{		
			// The DataSet is closed by try-with-resources, so the conversion must happen inside
			// this block.
			try (DataSet ds = DB.queryDataSet("bos.wf.CorrectQuantitySummaryUtils.getMsgQuantitySummary",
					DBRoute.workflow, sql, params)) {
				// Reads every row into an in-memory collection.
				dataCollection = ORM.create().toPlainDynamicObjectCollection(ds);
			}
		}catch(Exception e){
			// Logs the SQL and its parameters; Arrays.toString prints "null" for the queries that
			// pass no parameters.
			logger.error(String.format("queryDBError and sql[%s], params[%s], message[%s]", 
										sql, Arrays.toString(params), MessageUtils.getExceptionStacktrace(e)));
		}
		
		return dataCollection;
	}
    
    
    /**
     * 方法描述：从原始数据（待办、已办、代办、消息、加签等）为准，用于消息快照异常时纠正数据
     * @param userIds
     */
    public static void correctQuantitySummaryFromBizData(List<Long> userIds)
    {
    	// Users are processed one at a time, and each runs its own queries and database write.
    	for (Long userId : userIds)
    		correctQuantitySummaryFromBizData(userId);
    }
    
    //纠错重新查询
    private static void correctQuantitySummaryFromBizData(Long userId)
    {
    	// The list is filled by the task counts first and the message counts last, and then
    	// replaces the user's rows. The "msg" conversion in wrapMsgQuantitySummarys scans the
    	// whole shared list.
    	List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<QuantitySummaryInfo>();
    	
    	//消息快照（待办、已办、申请中、已结束、转交、委托、自定义）
    	queryTaskSummary(userId, quantitySummaryInfos);
    	
        //消息快照（小铃铛）
    	queryMessageSummary(userId, quantitySummaryInfos);
    	
    	//修正数据库消息快照
    	updateQuantitySummary(userId, quantitySummaryInfos, Boolean.FALSE);
    	
    }
    
    /**
     * 方法描述：从缓存队列取出待修正用户数据（发表评论、更新快照异常等导致数据不准确的用户），
     */
    public static void correctQuantitySummaryFromCache()
    {
    	//1.获取待修正消息快照的用户
    	String correctUserIds = MsgServiceCacheHelper.getUpdateQuantitySummaryUserCache(null);
		// Returns when nothing is pending: the value is null, blank, or the literal text "null".
		if(correctUserIds == null || !StringUtils.isNotBlank(correctUserIds) || "null".equalsIgnoreCase(correctUserIds))
			return;
    	
        //2.复写原待修正消息快照用户
		MsgServiceCacheHelper.putUpdateQuantitySummaryUserCache(notReadWrite, correctUserIds);
		//清除缓存中待修正消息快照的用户数据
    	MsgServiceCacheHelper.removeUpdateQuantitySummaryUserCache(null);
    	
		//3.根据用户取发生变化消息快照更新缓存并修正消息快照
    	List<Long> userIds = new ArrayList<Long>();
    	// The copy saved under notReadWrite keeps this batch recorded while the main key is
    	// cleared. It is removed only after the loop, so an exception during the loop leaves it in
    	// place. Tokens are split on commas and empty tokens are skipped, so "5,,7" gives [5, 7].
    	for(String uId : correctUserIds.split(","))
    		if(uId != null && uId.trim().length() > 0)
    		 userIds.add(Long.parseLong(uId));
    	
    	//4.更新消息快照
    	if(userIds.size() > 0)
    	{
    		for(Long userId : userIds)
	    		correctQuantitySummaryFromCache(userId);
    	}
    	//5 根据标识清楚待修正消息快照数据
    	MsgServiceCacheHelper.removeUpdateQuantitySummaryUserCache(notReadWrite);
    	// Logs that the notReadWrite copy has been cleared after the whole batch.
    	logger.info("MessageQuantitySummaryUtils, removeUpdateQuantitySummaryNotReadWriteUserCache");
    }
    
    /**
     * 方法描述：用于纠正缓存中的用户消息快照
     * @param userId
     */
    @SuppressWarnings("unchecked")
    private static void correctQuantitySummaryFromCache(Long userId)
    {
    	// Starts empty, so a user with no cached summary ends up with all of their database rows
    	// deleted.
    	List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<QuantitySummaryInfo>();
    	//从缓存取出最新消息快照信息
    	String qsInfos =  MsgServiceCacheHelper.getMsgQuantitySummaryCache(userId);
   		// The cached value is one JSON object; it is wrapped in a one-element JSONArray because
   		// the converter takes an array.
   		if(qsInfos != null && StringUtils.isNotBlank(qsInfos) && !"null".equalsIgnoreCase(qsInfos))
    	{
   			JSONObject qsCache = JSONObject.parseObject(qsInfos);
   			JSONArray quantitySummaryCacheDatas = new JSONArray();
   			quantitySummaryCacheDatas.add(qsCache);
    		quantitySummaryInfos = (List<QuantitySummaryInfo>) MessageQuantitySummaryCacheUtils.quantitySummaryInfoConverter(null, quantitySummaryCacheDatas, null);
    	}
   		
   		//更新数据库消息快照
   		updateQuantitySummary(userId, quantitySummaryInfos, Boolean.TRUE);
   		//清除缓存中消息快照
   		String qsNewInfos =  MsgServiceCacheHelper.getMsgQuantitySummaryCache(userId);
   		// Re-reads the cache after the database write. The entry is removed only if it is gone,
   		// blank, "null", or equal (ignoring case) to what was read before. A value that changed
   		// meanwhile is kept for a later pass.
   		if(qsNewInfos == null  || !StringUtils.isNotBlank(qsNewInfos) || "null".equalsIgnoreCase(qsNewInfos)  || qsNewInfos.equalsIgnoreCase(qsInfos))
   		{
   			logger.info("MessageQuantitySummaryUtils, removeMsgQuantitySummaryCache and userIs" + userId);
   			MsgServiceCacheHelper.removeMsgQuantitySummaryCache(userId);
   		}
    }
    
    //查询任务（待办、已办、申请中、已结束、转交、委托、自定义）
    private static void queryTaskSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	//获取待办任务列表数量。
    	getToHandleSummary(userId, quantitySummaryInfos);
    	
    	//获取已办任务列表数量。
    	getHandledSummary(userId, quantitySummaryInfos);
    	
    	//查询申请中的数据汇总
    	getToApplySummary(userId, quantitySummaryInfos);
    	
    	//查询已结束的数据汇总
    	getApplyedSummary(userId, quantitySummaryInfos);
    	 
		//查询转交的数据汇总
    	getTransferSummary(userId, quantitySummaryInfos);
    	
    	//查询委托的数据汇总
    	getDelegateSummary(userId, quantitySummaryInfos);
    	
		//查询自定义任务中心的数据汇总
    	getCustomSummary(userId, quantitySummaryInfos);
    	
    }
    
  //查询消息提醒数据汇总
    private static void queryMessageSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	// Counts unread messages per message type for this user. Messages sent to everyone and one
    	// type id are left out.
    	StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count, a.ftype billtype ");
		sql.append("from t_wf_message a ");
		sql.append("left join t_wf_msgreceiver b on (a.fid = b.fmessageid and b.freceiverid = ?) ");
		sql.append("where b.freceiverid = ? ");
		sql.append("and b.freadstate = 'unread' ");
		sql.append("and a.ftoall != '1' ");
		sql.append("and a.ftype != 475779174288613376 ");
		sql.append("group by a.ftype;");
		
	 	// userId is bound twice, once for the join condition and once for the where clause, in
	 	// placeholder order.
	 	DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId, userId});

	 	//分装数据
	 	wrapMsgQuantitySummarys(userId, "msg", dataCollection, quantitySummaryInfos);

    }

    //转交任务查询
	private static void getTransferSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
		// Selects task ids from the handle log where this user is the owner, the type is
		// "transfer", and isadminforward is "0".
		QFilter f1 = new QFilter("ownerid", "=", userId);
    	QFilter f2 = new QFilter("type", "=", "transfer");
    	QFilter f3 = new QFilter("isadminforward", "=", "0");

    	DynamicObject[] transfers = BusinessDataServiceHelper.load("wf_taskhandlelog", "taskid", new QFilter[]{f1, f2, f3});
    	// If there are no transfer log rows, no transfer entry is added at all.
    	if(transfers.length > 0){
    		StringBuilder sql = new StringBuilder();
    		sql.append("select count(1) count from t_wf_task a left join t_wf_participant b on a.fid = b.ftaskid where a.fid in (");
    		
    		// Task ids are appended straight into the IN list, with a comma after each id and ") "
    		// after the last. Example: ids 11 and 12 give "in (11,12) ". The ids come from
    		// getLong, so they are numeric.
    		for(int i = 0; i < transfers.length; i++){
    		    if(i == transfers.length - 1)
	    		     sql.append(transfers[i].getLong("taskid")).append(") ");
    		    else sql.append(transfers[i].getLong("taskid")).append(",");
    		}
    			
    		// There is no group by, so the query returns a single total row, which is labelled
    		// "transfer".
    		sql.append("and a.fendtype != 'mobile' and b.ftaskid > 0 and b.fcompositetaskid = 0 AND a.fisdisplay = '1';");

    		// Parameters are null because this SQL has no placeholders.
    		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), null);
    		
    		//分装数据
    		wrapMsgQuantitySummarys(userId, "transfer", dataCollection, quantitySummaryInfos);
    	}
	}
	
	
	//委托任务查询
    private static void getDelegateSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	
    	// Counts displayed, non-mobile tasks where this user owns a non-composite participant row
    	// that has a delegate id set.
    	StringBuilder sql = new StringBuilder();
    	sql.append("select count(1) count from t_wf_task a ");
    	sql.append("left join t_wf_task_l b on a.fid = b.fid ");
    	sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
    	sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
    	sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? ");
    	sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 ");

    	// The request language fills both locale placeholders, followed by the user id, in the
    	// order the "?" marks appear.
    	String lang = RequestContext.get().getLang().toString();
		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{lang, lang, userId});

		//分装数据
		wrapMsgQuantitySummarys(userId, "delegate", dataCollection, quantitySummaryInfos);
    }
    
    /**
     * Counts tasks per enabled custom task-center rule of this user. The rule id becomes the
     * billtype, and no query runs when the user has no enabled rules.
     */
    private static void getCustomSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	QFilter f1 = new QFilter("userid", "=", userId);
    	QFilter f2 = new QFilter("activitstate", "=", "enable");
		DynamicObject[] customRules = BusinessDataServiceHelper.load("wf_tasknavigation", "taskcenterruleid", new QFilter[]{f1, f2});
    	
    	
    	if(customRules != null && customRules.length != 0){
			StringBuilder sql = new StringBuilder();
			sql.append("select count(1) count, c.fruleid billtype ");
			sql.append("from t_wf_task a inner join t_wf_rtrelation c on a.fid = c.ftaskid ");
			sql.append("left join t_wf_participant b on a.fid = b.ftaskid ");
			sql.append("where c.fruleid in (");
			// The IN list is built from the rule ids in the same way as the transfer query.
			for(int i = 0; i < customRules.length; i++){
				if(i == customRules.length - 1)
		    		sql.append(customRules[i].getLong("taskcenterruleid")).append(") ");
				else sql.append(customRules[i].getLong("taskcenterruleid")).append(",");
			}
			sql.append("and a.fisdisplay = '1' and a.fendtype != 'mobile' ");
			sql.append("and b.ftaskid > 0 and b.fuserid= ? and b.fcompositetaskid = 0 ");
			sql.append("group by c.fruleid;");
	    	
	    	DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId});
			
	    	//分装数据
		    wrapMsgQuantitySummarys(userId, "custom", dataCollection, quantitySummaryInfos);
    	}		
    }
    
    /**
     * Counts finished process instances created by the user, excluding withdrawn ones, grouped by
     * bill type.
     */
    private static void getApplyedSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count, fbilltype billtype from t_wf_hiprocinst ");
		sql.append("where fcreatorid = ? and fendtime is not null and fdeletereason != 'process instance withdraw' ");
		sql.append("group by fbilltype;");
		
		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId});
		
		//分装数据
		wrapMsgQuantitySummarys(userId, "applyed", dataCollection, quantitySummaryInfos);
    }
    
    /**
     * Counts top-level executions (fparentid = 0) started by the user, grouped by bill type.
     */
    private static void getToApplySummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count, fbilltype billtype from t_wf_execution ");
		sql.append("where fparentid = 0 and fcreatorid = ? group by fbilltype;");
		
		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId});
		//分装数据
		wrapMsgQuantitySummarys(userId, "toapply", dataCollection, quantitySummaryInfos);
    }
    
    /**
     * Counts historic tasks the user commented on, excluding automatic and mobile-ended ones,
     * grouped by bill type.
     */
    private static void getHandledSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
    	StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count, a.fbilltype billtype ");
        sql.append("from t_wf_hicomment d inner join t_wf_hitaskinst a on a.fid = d.ftaskid ");
        sql.append("where d.fuserid = ? and a.fisdisplay = '1' and a.fexecutiontype != 'byAuto' and a.fendtype != 'mobile' ");
        sql.append("group by a.fbilltype;");
		
		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId});
		//分装数据
		wrapMsgQuantitySummarys(userId, "handled", dataCollection, quantitySummaryInfos);
    }
    
    /**
     * Counts displayed, non-mobile tasks with a non-composite participant row for this user,
     * grouped by bill type.
     */
    private static void getToHandleSummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos){
 
		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count, t.fbilltype billtype ");
		sql.append("from t_wf_participant p left join t_wf_task t on p.ftaskid = t.fid ");
		sql.append("where  p.ftaskid > 0 and p.fuserid = ? and p.fcompositetaskid = 0 and t.fisdisplay = '1' and t.fendtype != 'mobile' ");
		sql.append("group by t.fbilltype;");
		
		DynamicObjectCollection dataCollection = getMsgQuantitySummary(sql.toString(), new Object[]{userId});
		
		//分装数据
		wrapMsgQuantitySummarys(userId, "tohandle", dataCollection, quantitySummaryInfos);
    }
    
    
    /**
     * Turns each query row into a summary entry appended to the shared list; rows with a count of
     * 0 are dropped.
     */
    private static void wrapMsgQuantitySummarys(Long userId, String dataType, 
			DynamicObjectCollection dataCollection, List<QuantitySummaryInfo> quantitySummaryInfos){
    	
		if(dataCollection == null)
			return;
		for(DynamicObject data : dataCollection){
			int quantitysum =  data.getInt("count");
			if(quantitysum != 0){
				String billType = "";
				// The transfer and delegate queries select no billtype column, so their datatype
				// is used as the bill type.
				if(dataType.equals("transfer") || dataType.equals("delegate"))
					billType = dataType;
				else billType = data.getString("billtype");

				quantitySummaryInfos.add(new QuantitySummaryInfo(userId, dataType, billType, quantitysum));
			}	
		}
		
		// For messages, billtype holds the message type id as text. It is parsed to a long, looked
		// up in msg_type, and replaced with that type's number.
		if(dataType.equals("msg")){
			//消息转换
		    Set<Long> typeIds = new HashSet<Long>();
		    // Scans the whole shared list, not just the rows added by this call, collecting the
		    // type id of every "msg" entry.
		    for(int i = 0; i < quantitySummaryInfos.size(); i++){
		    	QuantitySummaryInfo qsInfo = quantitySummaryInfos.get(i);
		    	if ("msg".equals(qsInfo.getDataType())) {
		    		Long typeId = Long.parseLong(qsInfo.getBillType());
		    		typeIds.add(typeId);
		    	}
		    }
		    
		    QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", "in", typeIds);
		    DynamicObject[] typeObjs = BusinessDataServiceHelper.load("msg_type", "id, number", filters);
		    if(typeObjs != null){
		        // Each loaded type is compared with every msg entry by the string form of its id.
		        // Example: an entry with billtype "123" takes the number of msg_type 123.
		        for(DynamicObject type : typeObjs){
				     for(QuantitySummaryInfo qsInfo : quantitySummaryInfos){
					     if ("msg".equals(qsInfo.getDataType())
						 	    && type.getString("id").equals(qsInfo.getBillType()))
					         qsInfo.setBillType(type.getString("number"));
				     }
	  	        }
			}
		}
    }
}
