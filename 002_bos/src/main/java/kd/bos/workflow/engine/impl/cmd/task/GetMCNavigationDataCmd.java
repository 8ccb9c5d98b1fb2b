/*
 * Builds a user's task-center navigation data as a map with four keys: "task", "transfer",
 * "delegate" and "custom". "task" holds four fixed parent nodes, each with one child per bill
 * type, counted by a grouped SQL query and named through one shared number-to-name map. "transfer"
 * and "delegate" each hold a one-node list that carries only a count. "custom" holds the user's
 * saved navigation nodes. Their counts are filled in by rule id, then the list is reversed and
 * built into a tree by parent id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取导航数据，分类处理
 *
 */
public class GetMCNavigationDataCmd implements Command<HashMap<String, List<TaskCenterNavigationEntity>>>,Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Used only by getGeneralChildren, to record bill types whose names could not be resolved and
	 * exceptions raised while resolving them.
	 */
	private  Log log =LogFactory.getLog(getClass());
	private long uid;
	/**
	 * Read once from the request context when the command is built, so a request context must
	 * exist at construction; getGeneralChildren uses it to pick the localized bill-type name.
	 */
	private String lang= RequestContext.get().getLang().toString();
	private static final String TRANSFER = "transfer";
	private static final String COUNT = "count";
	public GetMCNavigationDataCmd(long uid){
		this.uid=uid;
	}

	@Override
	public HashMap<String, List<TaskCenterNavigationEntity>> execute(CommandContext commandContext) {
		// The map always has exactly these four keys, each mapped to a list that may be empty; the
		// "transfer" literal matches the TRANSFER constant.
		HashMap<String, List<TaskCenterNavigationEntity>> map = new HashMap<>();
		map.put("task", getGeneralNavigationNodes());
		map.put("transfer", getTransferNavigationNodes());
		map.put("delegate", getDelegateNavigationNodes());
		map.put("custom", getCustomNavigationNodes(uid, commandContext));
		return map;
	}
	/**
	 * 获取自定义视图数据
	 *
	 * @param userId
	 * @param commandContext
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getCustomNavigationNodes(long userId, CommandContext commandContext){
		// The user's saved nodes; each node id is a rule id that links tasks to the node through
		// t_wf_rtrelation.
		List<TaskCenterNavigationEntity> customNavigationNodes = commandContext.getTaskCenterNavigationEntityManager().getNavigationByUserid(userId);
		// Skips the query for an empty list, because the IN clause below would otherwise be empty.
		if (WfUtils.isNotEmptyForCollection(customNavigationNodes)) {
			StringBuilder nodes = new StringBuilder();
			for (TaskCenterNavigationEntity node : customNavigationNodes) {
				nodes.append(node.getId()).append(",");
			}
			// Drops the trailing comma, for example ids 5 and 7 give "5,7".
			String nodesStr = nodes.substring (0, nodes.length() - 1);
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT count(1) count, c.FRULEID ruleid FROM t_wf_task a ");
			sql.append("INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID ");
			sql.append("LEFT JOIN t_wf_participant b ON a.FID=b.FTASKID ");
			sql.append("WHERE c.FRULEID in (");
			sql.append(nodesStr);
			sql.append(") AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' ");
			sql.append("AND b.ftaskid>0 and b.fuserid= ? AND b.fcompositetaskid = 0");
			sql.append( " group by c.FRULEID" );
			// Only the user id is a bind parameter; the node ids are written into the SQL text
			// above.
			Object[] params = { userId };
			try (DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql.toString(),params)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row r = iter.next();
					for (int j = 0; j < customNavigationNodes.size(); j++) {
						// Each grouped row goes to the first node with the same id; nodes with no
						// matching tasks get no row and keep whatever count they already had.
						if(customNavigationNodes.get(j).getId().equals(r.getLong("ruleid"))) {
							customNavigationNodes.get(j).setCount(r.getInteger(COUNT));
							break;
						}
					}
				}
			}
		}
		// Reversed before the tree is built, so roots and siblings appear in the reverse of the
		// order the manager returned.
		Collections.reverse(customNavigationNodes);	
		
		customNavigationNodes = serializationTaskCenterNavigationEntitys(customNavigationNodes);
		return customNavigationNodes;
	}

	/**
	 * 自定义视图组装层级关系
	 *
	 * @param allNodes
	 * @return
	 */
	private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
		// A null or empty list is returned unchanged.
		if (allNodes == null || allNodes.size() < 1) {
			return allNodes;
		}

		List<TaskCenterNavigationEntity> roots = findRoots(allNodes);
		// subtract keeps every node that is not a root, comparing with equals; only these are
		// searched for children.
		List<TaskCenterNavigationEntity> notRoots = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(allNodes, roots);
		for (TaskCenterNavigationEntity root :
				roots) {
			// Nodes whose parent is not reachable from a root are attached nowhere and are left
			// out of the result. For example, A (parent 0), B (parent A) and C (parent B) give
			// roots [A], A.children [B] and B.children [C].
			root.setChildren(findChildren(root, notRoots));
		}

		return roots;
	}

	/**
	 * 获取文件夹根节点
	 * @param allNodes
	 * @return
	 */
	public List<TaskCenterNavigationEntity> findRoots(List<TaskCenterNavigationEntity> allNodes) {
		List<TaskCenterNavigationEntity> roots = new ArrayList<>();
		for (TaskCenterNavigationEntity node :
				allNodes) {
			// A parent id of 0 marks a top-level folder.
			if (0 == node.getParentid()) {
				roots.add(node);
			}
		}
		return roots;
	}

	/**
	 * 根据根节点寻找子节点
	 * @param root
	 * @param notRoots
	 * @return
	 */
	private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root, List<TaskCenterNavigationEntity> notRoots) {
		List<TaskCenterNavigationEntity> children = new ArrayList<>();
		for (TaskCenterNavigationEntity node :
				notRoots) {
			// Compares the boxed ids with equals, so matching depends on value and not on
			// identity.
			if (node.getParentid().equals(root.getId())) {
				children.add(node);
			}
		}

		// Nodes placed at this level are removed from the pool before the recursion, so each
		// deeper search scans fewer nodes and does not re-attach them.
		List<TaskCenterNavigationEntity> notChildren = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(notRoots, children);
		for (TaskCenterNavigationEntity child :
				children) {
			List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
			child.setChildren(tmpChildren);
		}

		return children;
	}

	/**
	 * 获取常规分类的导航节点数据
	 * @return
	 */
	public List<TaskCenterNavigationEntity> getGeneralNavigationNodes(){
		String fileServerUrl = UrlService.getImageFullUrl("");
		List<TaskCenterNavigationEntity> generalNodes = new ArrayList<>();
		// Shared by all four builders, so a bill type that resolves in one of them is not looked
		// up again in the others during this call.
		Map<String, String> numberNameMap = new HashMap<>();
		generalNodes.add(getToHandleNodes(fileServerUrl, numberNameMap));
		generalNodes.add(getHandledNodes(fileServerUrl, numberNameMap));
		generalNodes.add(getToApplyNodes(fileServerUrl, numberNameMap));
		generalNodes.add(getApplyedNodes(fileServerUrl, numberNameMap));		
		return generalNodes;
	}
	/**
	 * 构造待办任务节点
	 * @param fileServerUrl
	 * @param numberNameMap
	 * @return
	 */
	private TaskCenterNavigationEntity getToHandleNodes(String fileServerUrl, Map<String, String> numberNameMap){
		TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT(1) count, T.FBILLTYPE billType FROM ");
		sb.append("T_WF_PARTICIPANT P LEFT JOIN T_WF_TASK T ON P.FTASKID = T.FID ");
		// Counts the user's visible, non-mobile participant rows on top-level tasks
		// (fcompositetaskid 0), grouped by bill type.
		sb.append("WHERE  P.FTASKID > 0 AND P.FUSERID = ? AND P.fcompositetaskid=0 AND T.FISDISPLAY = '1' AND T.FENDTYPE != 'mobile' and p.fisdisplay = '1' ");
		sb.append("GROUP BY T.FBILLTYPE");
		toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务", "GetMCNavigationDataCmd_1", "bos-wf-engine", new Object[0])));
		toHandleNode.setNumber("wf_task");
		toHandleNode.setImgSrc("private/wf/navigation/toHandle.png");
		toHandleNode.setHoverImgSrc("private/wf/navigation/toHandle_L.png");
		// Children take the hash code of a fixed string as their parent id; the parent node itself
		// gets no id here.
		toHandleNode.setChildren(getGeneralChildren(sb.toString(), new Object[] { uid }, "getToHandNavigation", "toHandle".hashCode(), numberNameMap));
				
		return toHandleNode;
	}
	/**
	 * 构造已办任务节点
	 * @param fileServerUrl
	 * @param numberNameMap
	 * @return
	 */
	private TaskCenterNavigationEntity getHandledNodes(String fileServerUrl, Map<String, String> numberNameMap){
		TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
		StringBuilder sb = new StringBuilder();		
		sb.append("SELECT COUNT(1) count,a.FBILLTYPE billtype FROM t_wf_hicomment d ");
		sb.append("INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID ");
		// Counts the user's history comments on visible, non-mobile, non-automatic task instances,
		// leaving out comments of type 'suggestion'.
		sb.append("WHERE d.FUSERID = ? AND a.FISDISPLAY = '1' AND a.FEXECUTIONTYPE != 'byAuto' AND a.fendtype != 'mobile' and d.ftype != 'suggestion' ");
		sb.append("GROUP BY a.FBILLTYPE");
		handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务", "GetMCNavigationDataCmd_2", "bos-wf-engine", new Object[0])));
		handledNode.setNumber("wf_hitaskinst");
		handledNode.setImgSrc("private/wf/navigation/handled11.png");
		handledNode.setHoverImgSrc("private/wf/navigation/handled_L.png");
		handledNode.setChildren(getGeneralChildren(sb.toString(), new Object[] { uid }, "getHandledNavigation", "handled".hashCode(), numberNameMap));		
		return handledNode;
	}
	/**
	 * 获取我的申请待办任务节点
	 * @param fileServerUrl
	 * @param numberNameMap
	 * @return
	 */
	private TaskCenterNavigationEntity getToApplyNodes(String fileServerUrl, Map<String, String> numberNameMap){
		TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
		String lang = RequestContext.get().getLang().toString();
		StringBuilder sb = new StringBuilder();		
		sb.append("SELECT COUNT(1) count, FBILLTYPE billtype ");
	    sb.append("FROM T_WF_EXECUTION a left join T_WF_EXECUTION_L b ON a.FID = b.FID AND b.FLOCALEID = ? ");
	    sb.append("WHERE a.FPARENTID = 0 AND a.FSUPEREXEC=0 AND a.FISACTIVE = '1' AND a.FCREATORID = ? AND b.FLOCALEID = ? ");
	    sb.append("GROUP BY a.FBILLTYPE");	    
		toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请", "GetMCNavigationDataCmd_3", "bos-wf-engine", new Object[0])));
		toApplyNode.setNumber("wf_execution");
		toApplyNode.setImgSrc("private/wf/navigation/toApply.png");
		toApplyNode.setHoverImgSrc("private/wf/navigation/toApply_L.png");
		// The parameters must follow placeholder order: language for the join, user id for the
		// creator, then language again for the WHERE clause.
		toApplyNode.setChildren(getGeneralChildren(sb.toString(), new Object[] { lang, uid, lang }, "getToApplyNavigation", "toApply".hashCode(), numberNameMap));
		return toApplyNode;
	}
	/**
	 * 获取我的申请已办任务节点
	 * @param fileServerUrl
	 * @param numberNameMap
	 * @return
	 */
	private TaskCenterNavigationEntity getApplyedNodes(String fileServerUrl, Map<String, String> numberNameMap){
		TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
		StringBuilder sb = new StringBuilder();		
		sb.append("SELECT COUNT(1) count, FBILLTYPE billtype FROM T_WF_HIPROCINST ");		
		// Counts finished process instances the user created, leaving out those ended with the
		// withdraw reason.
		sb.append("WHERE FCREATORID = ? AND FENDTIME IS NOT NULL AND FDELETEREASON != 'process instance withdraw' ");
		sb.append("GROUP BY FBILLTYPE");				
		applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请", "GetMCNavigationDataCmd_4", "bos-wf-engine", new Object[0])));
		applyedNode.setNumber("wf_hiprocinst");
		applyedNode.setImgSrc("private/wf/navigation/applyed.png");
		applyedNode.setHoverImgSrc("private/wf/navigation/applyed_L.png");
		applyedNode.setChildren(getGeneralChildren(sb.toString(), new Object[] { uid }, "getApplyedNavigation", "applyed".hashCode(), numberNameMap));
		return applyedNode;
	}
	/**
	 * 获取转办任务节点
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getTransferNavigationNodes() {
	    List<TaskCenterNavigationEntity> entitys = new ArrayList<>();
	    TaskCenterNavigationEntity entity = new TaskCenterNavigationEntityImpl();	    			
		// The configured transfer name is put in place of %s in the localized label.
		entity.setName(new LocaleString(String.format(ResManager.loadKDString("我的%s", "GetMCNavigationDataCmd_5", "bos-wf-engine", new Object[0]), WfConfigurationUtil.getTransferName())));
		entity.setNumber(TRANSFER);						
		QFilter[] filters = new QFilter[] {
				new QFilter("ownerid", "=", uid), 
				new QFilter ("type", "=", TRANSFER),
				new QFilter("isadminforward", "=", "0") 
		};
		// Ids of tasks the user transferred, leaving out transfers forwarded by an administrator.
		DynamicObject[] transfers = BusinessDataServiceHelper.load("wf_taskhandlelog", "taskid", filters);
		// No transfers gives a count of 0 without a query, because the IN list would be empty.
		if (transfers.length < 1) {
			entity.setCount(0);
		} else {
			StringBuilder sb = new StringBuilder();
			int len = transfers.length;
			for (int i = 0; i < len; i ++ ) {
				sb.append(transfers[i].getLong("taskid")).append(',');
			}
			StringBuilder sql = new StringBuilder();
			sql.append("select a.fid id from t_wf_task a LEFT JOIN t_wf_participant b ON a.FID = b.FTASKID WHERE a.fid in");
			sql.append(" ( ").append(sb.substring(0, sb.length() - 1)).append(" ) ");
			sql.append("AND a.fendtype != 'mobile' AND b.ftaskid>0 and b.fcompositetaskid = 0 AND a.FISDISPLAY = '1' ");
			
			Set<Long> idSet = new HashSet<>();
			//转办任务数加入去重处理，防止共同参与人会出现重复数量			
			try (DataSet ds = DB.queryDataSet("wf_toHandle_count", DBRoute.workflow, sql.toString())) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					idSet.add(row.getLong("id"));
				}
			}
			// Counts distinct task ids. For example, one task with two participant rows returns
			// two rows but counts as 1.
			entity.setCount(idSet.size());
		}
		entitys.add(entity);
		return entitys;
	}
	/**
	 * 获取我的委托节点
	 * @return
	 */
	private List<TaskCenterNavigationEntity> getDelegateNavigationNodes() {
		List<TaskCenterNavigationEntity> navigations = new ArrayList<>();
		TaskCenterNavigationEntity navigation = new TaskCenterNavigationEntityImpl();		
		ILocaleString navigationName = WfUtils.getPromptWordLocaleString("我的委托", "GetMCNavigationDataCmd_6", "bos-wf-engine");
		navigation.setName(navigationName);
		navigation.setNumber("delegate");
		navigation.setImgSrc("private/wf/navigation/wdwt.png");
		navigation.setHoverImgSrc("private/wf/navigation/wdwt_hover.png");
		
		// Counts delegations for the user in the current request context, not for the uid passed
		// to the constructor.
		int count = getDelegateTaskCount(Long.valueOf(RequestContext.get().getUserId()));
		navigation.setCount(count);
		navigations.add(navigation);
		return navigations;
	}
	

	/**
	 * 获取委托数量
	 * @param userId-从userId委托出去的
	 * @return
	 */
	private int getDelegateTaskCount(Long userId) {
		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count from t_wf_task a ");
        sql.append("left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant p on a.fid = p.ftaskid ");
		sql.append("left join t_wf_participant_l pl on pl.fid = p.fid and pl.flocaleid = ? ");
		sql.append("where a.fisdisplay = '1' and a.fendtype != 'mobile' and b.flocaleid = ? and pl.flocaleid = ? ");
		// Selects participant rows owned by the user that have a delegate set, which means tasks
		// delegated away from that user.
		sql.append("and p.fownerid = ? and p.fcompositetaskid = 0 and p.fdelegateid != 0 ");
		String lang = RequestContext.get().getLang().toString();
		// Four language values come first, then the user id, in the same order as the
		// placeholders.
		Object[] params = {lang, lang, lang, lang, userId};
		int count = 0;
		try (DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("GetMCNavigationDataCmd"), DBRoute.workflow, sql.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			// The ungrouped count yields a single row; if there is no row, the count stays 0.
			if (iter.hasNext()) {
				count = iter.next().getInteger(COUNT);
			}
		}
		return count;
	}
	

	/**
	 * N-1，N-2，N-3级单据的构造
	 * @param sql
	 * @param params
	 * @param queryKey
	 * @param parentid
	 * @param numberNameMap
	 * @return
	 */
	public List<TaskCenterNavigationEntity> getGeneralChildren(String sql, Object[] params, String queryKey, long parentid, Map<String, String> numberNameMap) {
		List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<>();	
		// Each grouped row becomes one child, which reads its columns "billType" and "count".
		try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
				Row row = iter.next();
				child.setParentid(parentid);
				String billType = row.getString("billType");
				// 先从缓存的单据编码与名称对应关系中取名称
				String entityName = numberNameMap.get(billType);
				if (entityName == null) {
					try {
						QFilter[] filters = { new QFilter("number", "=", billType) };
	    				// The bill-type record comes first; its name is taken in the language
	    				// captured at construction.
	    				DynamicObject billTypeDyobj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filters);
	    				if (billTypeDyobj != null) {
	    					entityName = billTypeDyobj.getLocaleString("name").get(lang);
	    					numberNameMap.put(billType, entityName);
	    				} else {						
							// Falls back to the entity metadata display name when no bill-type
							// record matches.
							MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
							if (entityType != null && entityType.getDisplayName() != null) {
								entityName = entityType.getDisplayName().get(lang);
								numberNameMap.put(billType, entityName);
							} else {
								// An unresolved number becomes the name itself and is not cached,
								// so it is looked up again for every later row or builder.
								entityName = billType;
								log.info(String.format("未找到单据 %s 对应的名称！", billType));
							}
						}																									
					} catch (Exception e) {
						// Any lookup failure also falls back to the bill-type number, uncached, so
						// the navigation is still returned.
						entityName = billType;
						log.info(WfUtils.getExceptionStacktrace(e));
					}												
				}
				child.setName(new LocaleString(entityName));
				child.setNumber(billType);
				child.setCount(row.getInteger(COUNT));
				navigationChildren.add(child);
			}
		}
		return navigationChildren;
	}

}
