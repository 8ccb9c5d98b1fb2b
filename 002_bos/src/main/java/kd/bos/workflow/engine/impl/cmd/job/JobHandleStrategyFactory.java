/*
 * Maps a job's source string and job type to a strategy singleton registered in TypesContainer. It
 * also builds and parses sources of the form dbRoute_<routeKey>. Sources starting with MQ go to
 * the other-system strategy.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.bec.engine.consumer.DistributeEvtJobHandleStrategy;
import kd.bos.bec.engine.consumer.LocalEvtJobHandleStrategy;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class JobHandleStrategyFactory {
	public static final String DBROUTE = "dbRoute";
	public static final String MQ = "MQ";
	/**
	 * 默认以wf的数据库路由走
	 */
	public static String getWFSource() {
		// With route key k the result is dbRoute_k, the same form genenateSource builds.
		return DBROUTE + "_" + DBRoute.workflow.getRouteKey();
	}
	
	public static boolean isFromWF(String source) {
		if(source == null) {
			return false;
		}
		String DBKEY_WF = String.format("%s_wf", DBROUTE);
		String DBKEY_WFS = String.format("%s_wfs", DBROUTE);
		String DBKEY_WFTASK = String.format("%s_wftask", DBROUTE);
		// Only the exact strings dbRoute_wf, dbRoute_wfs and dbRoute_wftask count; a bare key such
		// as wf does not.
		if(DBKEY_WF.equals(source) || DBKEY_WFS.equals(source) || DBKEY_WFTASK.equals(source)) {
			return true;
		}
		return false;
	}
	
	/**
	 * An event job counts only when its source is the log route key, either bare or as
	 * dbRoute_log.
	 */
	public static boolean isEventJob(final ExecuteJob job) {
		if((job != null) && "event".equals(job.getJobType())
				&& (DBRoute.log.getRouteKey().equals(job.getSource()) || "dbRoute_log".equals(job.getSource()))) {
			return true;
		}
		return false;
	}
	public static String getDBRouteKey(String source) {
		// 8 is the length of dbRoute_. The prefix is searched anywhere, so dbRoute_wfs gives wfs,
		// and a source without it is returned unchanged, null included.
		if(source!=null && source.indexOf(DBROUTE+"_")>-1) {
			return source.substring(source.indexOf(DBROUTE+"_")+8);
		}
		return source;
	}
	public static String genenateSource(String dbRouteKey) {
		return DBROUTE+"_"+dbRouteKey;
	}
	/**
	 * JobHandleStrategy 根据source和job类型选择
	 */
	public static JobHandleStrategy getJobHandleStrategy(String source,String jobType) {
		// Checks run in order: event type first, then the three workflow sources, then any other
		// dbRoute source, then MQ; anything else, or a null source, yields null. Event jobs not on
		// the workflow route or dbRoute_wfs get the distributed event strategy.
		if(source == null) {
			return null;
		}
		//事件定时器
		if("event".equals(jobType)) {
			if(DBRoute.workflow.getRouteKey().equals(source) || genenateSource(DBRoute.workflow.getRouteKey()).equals(source) || (DBROUTE+"_wfs").equals(source)) {
				return TypesContainer.getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());
			}
			return TypesContainer.getOrRegisterSingletonInstance(DistributeEvtJobHandleStrategy.class.getName());
		}
		if(isFromWF(source)) {
			//工作流本地消息处理
			return TypesContainer.getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
		}else if(source.startsWith(DBROUTE)) {
			//其他数据库路由的定时器
			return TypesContainer.getOrRegisterSingletonInstance(DistributeJobHandleStrategy.class.getName());
		}else if(source.startsWith(MQ)) {
			return TypesContainer.getOrRegisterSingletonInstance(OtherSystemJobHandleStrategy.class.getName());
		}
		return null;
	}
	
	/**
	 * 工作流本地消息处理
	 */
	public static ILocalJobHandleStrategy getLocalJobHandleStrategy(String jobType) {
		// Unlike getJobHandleStrategy, this ignores the source; only event versus non-event
		// matters.
		if("event".equals(jobType)) {
			return TypesContainer.getOrRegisterSingletonInstance(LocalEvtJobHandleStrategy.class.getName());	
		}
		return TypesContainer.getOrRegisterSingletonInstance(LocalJobHandleStrategy.class.getName());
	}
}
