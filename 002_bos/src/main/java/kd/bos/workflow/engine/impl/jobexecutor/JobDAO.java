/*
 * Stores workflow job records in a t_wf_jobrecord table inside the database route of the business
 * entity, which can differ from the workflow route, so these rows are written within that route's
 * own transactions. createTableAndFilter creates the table on first use, caching its existence per
 * route in WfCacheHelper. It also drops bills that already have pending address-process-event
 * jobs, and insert then batch-writes new rows in CREATED state. The finders rebuild JobEntityImpl
 * objects through setJobInfo. update, updateState, updateErrorMsg and deleteJob each open a new
 * transaction and log failures instead of throwing. insert does not create the table, so a route
 * needs createTableAndFilter (or an existing table) before its first insert.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 用以在分库情况下,参与事务的job的持久化表
 */
public class JobDAO {

	/**
	 * Unlike the FIELD_ fragments, which end in a comma so they can be concatenated into a select
	 * list, this one has no trailing comma, so it must be the last column before KEYWORD_FROM.
	 */
	private static final String FBIZTRACENO = " FBIZTRACENO";
	private static final String KEYWORD_UPDATE = "update ";
	private static final String KEY_WHERE_FID = " where fid = ?";
	private static final String KEYWORD_FROM = " from ";
	private static final String FIELD_FRETRIES = "  FRETRIES,";
	private static final String FIELD_FROOTJOBID = "  FROOTJOBID,";
	private static final String FIELD_FSOURCE = "  FSOURCE,";
	private static final String FIELD_FSTATE = "  FSTATE,";
	private static final String FIELD_FROOTTRACENO = "  FROOTTRACENO,";
	private static final String FIELD_FMODIFYDATE = "  FMODIFYDATE,";
	private static final String FIELD_FCREATEDATE = "  FCREATEDATE,";
	private static final String FIELD_FELEMENTID = "  FELEMENTID,";
	private static final String FIELD_FENTITYNUMBER = "  FENTITYNUMBER,";
	private static final String FIELD_FOPERATION = "  FOPERATION,";
	private static final String FIELD_FBUSINESSKEY = "  FBUSINESSKEY,";
	private static final String FIELD_FHANDLERCFG = "  FHANDLERCFG,";
	private static final String FIELD_FHANDLERTYPE = "  FHANDLERTYPE,";
	private static final String FIELD_FEXCEPTIONMSG = "  FEXCEPTIONMSG,";
	private static final String FIELD_FPROCDEFID = "  FPROCDEFID,";
	private static final String FIELD_FPROCESSINSTANCEID = "  FPROCESSINSTANCEID,";
	private static final String FIELD_FEXECUTIONID = "  FEXECUTIONID,";
	private static final String FIELD_FLOCKOWNERID = "  FLOCKOWNERID,";
	private static final String FIELD_FLOCKEXPTIME = "  FLOCKEXPTIME,";
	private static final String FIELD_FTYPE = "  FTYPE,";
	private static final String FIELD_FID = "  FID,";

	protected static Log logger = LogFactory.getLog(JobDAO.class);

	/**
	 * Not final, but the static final SQL strings below copy it when the class initializes, so
	 * changing it later would not change those statements.
	 */
	private static String JOBTABLENAME = "t_wf_jobrecord";
	
	/**
	 * Most columns are NOT NULL with a default of ' ' or 0, which is why the rightVal helpers
	 * replace empty values. Columns absent from INSERTJOBSQL, such as FDUEDATE or FSUCCESS, keep
	 * these defaults.
	 */
	private static final String CREATEJOBSQL = "CREATE TABLE " + JOBTABLENAME + " ("
			+ "  FID bigint NOT NULL DEFAULT 0,"
			+ "  FTYPE varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FLOCKEXPTIME datetime DEFAULT NULL,"
			+ "  FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FEXCLUSIVE char(1) DEFAULT NULL,"
			+ "  FEXECUTIONID bigint NOT NULL DEFAULT 0,"
			+ "  FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0,"
			+ "  FPROCDEFID bigint NOT NULL DEFAULT 0,"
			+ "  FRETRIES int NOT NULL DEFAULT 3,"
			+ "  FEXCEPTIONMSG NCLOB ,"
			+ "  FDUEDATE datetime DEFAULT NULL,  "
			+ "  FREPEAT varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ',"
			+ "  FHANDLERCFG NCLOB,"
			+ "  FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ',"
			+ "  FOPERATION varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ',"
			+ "  FELEMENTID varchar(80) NOT NULL DEFAULT ' ',"
			+ "  FCREATEDATE datetime DEFAULT NULL,"
			+ "  FMODIFYDATE datetime DEFAULT NULL,"
			+ "  FSRCJOBID bigint NOT NULL DEFAULT 0,"
			+ "  FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FExecutor varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FSUCCESS char(1) NOT NULL DEFAULT '0',"
			+ "  fendtime datetime DEFAULT NULL,"
			+ "  fduration bigint NOT NULL DEFAULT 0,"
			+ "  fstate varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FSOURCE varchar(100) NOT NULL DEFAULT ' ',"
			+ "  FROOTJOBID bigint NOT NULL DEFAULT 0,"
			+ "  FBIZTRACENO varchar(255) NOT NULL DEFAULT ' '"
			+ "  )";
	
	/**
	 * Run right after CREATEJOBSQL. FID must therefore be unique per route, and a duplicate id
	 * makes the insert batch fail.
	 */
	private static final String ADDPRIMARYKEY = "ALTER TABLE " + JOBTABLENAME + " ADD CONSTRAINT pk_job1 PRIMARY KEY (FID)";

	/**
	 * 22 columns and 22 placeholders, bound positionally from getInsertParam, so both lists must
	 * change together.
	 */
	private static final String INSERTJOBSQL = "insert into " + JOBTABLENAME + "("
			+ "  FID," + "  FTYPE," + "  FLOCKEXPTIME,"
			+ "  FLOCKOWNERID," + "  FEXECUTIONID,"
			+ "  FPROCESSINSTANCEID," + "  FPROCDEFID,"
			+ "  FEXCEPTIONMSG," + "  FHANDLERTYPE,"
			+ "  FHANDLERCFG," + "  FBUSINESSKEY,"
			+ "  FOPERATION," + "  FENTITYNUMBER,"
			+ "  FELEMENTID," + "  FCREATEDATE,"
			+ "  FMODIFYDATE," + "  FROOTTRACENO,"
			+ "  FSTATE," + "  FSOURCE,"
			+ "  FROOTJOBID,FRETRIES, FBIZTRACENO) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * 向其它库批量新增工作流job
	 * @param jobs job集合
	 * @param operation 业务操作
	 * @param entityNumber 单据实体
	 */
	public void insert(List<JobEntity> jobs, String operation, String entityNumber) {
		// The entity's DB route key decides both the target database and the source tag written on
		// each job.
		MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
		
		List<Object[]> params = new ArrayList<Object[]>(jobs.size());
		for (JobEntity job : jobs) {
			// The source is set on the caller's job objects, so they keep it after the call;
			// deleteJob later turns it back into a route key.
			job.setSource(JobHandleStrategyFactory.genenateSource(entity.getDBRouteKey()));
			params.add(getInsertParam(job, operation, entityNumber));
		}
		// An empty job list leads to no database call at all.
		if (!params.isEmpty()) {
			DB.executeBatch(DBRoute.of(entity.getDBRouteKey()), INSERTJOBSQL, params);
		}
	}

	/**
	 * 创建工作流数据库表
	 * 并过滤job批次
	 * @param operation 业务操作
	 * @param entityNumber 单据实体
	 * @param objsMap 待处理单据集合
	 * @return 可用于处理的单据集合
	 */
	public Collection<DynamicObject> createTableAndFilter(String operation, String entityNumber, Map<String, DynamicObject> objsMap) {
		if (objsMap == null || objsMap.isEmpty()) {
			return Collections.emptyList();
		}
		// 单据不在流程库中时,记录其所在库为job来源
		MainEntityType entity = MetadataServiceHelper.getDataEntityType(entityNumber);
		// Only routes other than the workflow route are registered as job sources in the cache.
		if (!DBRoute.workflow.getRouteKey().equalsIgnoreCase(entity.getDBRouteKey())) {
			WfCacheHelper.putJobSourceOfDBRouteKey(entity.getDBRouteKey());
		}
		// The cache avoids a metadata lookup on every call; a miss falls through to DB.exitsTable.
		boolean exist = WfCacheHelper.existWfJobRecordTable(entity.getDBRouteKey());
		if(!exist){
			boolean existTable = DB.exitsTable(DBRoute.of(entity.getDBRouteKey()), JOBTABLENAME);
			if(!existTable){
				DB.execute(DBRoute.of(entity.getDBRouteKey()), CREATEJOBSQL, new Object[]{});
				DB.execute(DBRoute.of(entity.getDBRouteKey()), ADDPRIMARYKEY, new Object[]{});
				WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
				// A freshly created table holds no jobs, so no bill can be blocked and all of them
				// are returned unfiltered.
				return objsMap.values();
			}
			WfCacheHelper.putWfJobRecordTable(entity.getDBRouteKey(), Boolean.TRUE);
		}

		// 过滤job,每批100个单据
		List<String> billIds  = new ArrayList<>(objsMap.keySet());
		int billCount=billIds.size();
		// Rounds up to whole pages of 100. For example, 250 bills give pageCount 3, with slices
		// [0,100), [100,200) and [200,250).
		int pageCount=(billCount % 100==0)? (billCount/100) : (billCount/100 + 1);
		DataSet unionDs = null;
		try{
			for(int x=0;x<pageCount;x++){
				int end=(((x+1)*100) > billCount) ? billCount : ((x+1)*100);
				List<String> subList = billIds.subList(x*100, end);
				String businessKeys = getBusinessKeys(subList);
				// The placeholder count equals subList.size(), so the parameter array below holds
				// operation, entityNumber and then one value per bill id.
				if(!WfUtils.isEmpty(businessKeys)){
					// A bill is blocked only by a job of the same operation and entity whose state
					// is neither completed nor errored.
					String sql = "select fbusinessKey businessKey from " + JOBTABLENAME + " where FOPERATION=? and FHANDLERTYPE='address-process-event' and FENTITYNUMBER=? and FSTATE not in ('" + JobStateEnum.COMPLETED.getNumber() + "','" + JobStateEnum.ERRORED.getNumber() + "') and FBUSINESSKEY in " + businessKeys + "";
					List<Object> paramList = new ArrayList<>(subList.size() + 2);
					paramList.add(operation);
					paramList.add(entityNumber);
					paramList.addAll(subList);
					Object[] params = paramList.toArray();
					DataSet ds = DB.queryDataSet("wf.engine.tryTriggerProcess",DBRoute.of(entity.getDBRouteKey()), sql, params);
					if(unionDs == null){
						unionDs = ds;
					}else{
						// Page results are chained with union so a single iteration covers all
						// pages; only the final unionDs is closed in finally.
						unionDs = unionDs.union(ds);
					}
				}
			}

			if(unionDs != null){
                Iterator<Row> iter = unionDs.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    // Bill ids are the map keys and are matched against FBUSINESSKEY. Removal
                    // mutates the caller's map.
                    objsMap.remove(r.getString("businessKey"));
                }
            }
		}catch(Exception e){
			// Any failure in paging, querying or iterating is logged and rethrown as
			// KDBizException.
			logger.error(WfUtils.getExceptionStacktrace(e));
			throw new KDBizException("tryTriggerProcess exception : " + e.getMessage());
		}finally{
			if(unionDs != null){
				unionDs.close();
			}
		}
		billIds = null;
		// values() is a view backed by objsMap, so it reflects the removals made above.
		return objsMap.values();
	}

	/**
	 * 生成与业务主键数量一致的参数占位符,形如(?,?,?)
	 */
	private String getBusinessKeys(List<String> subList) {
		StringBuilder businesskeysSB;
		String businessKeys = "";
		// A null or empty list yields an empty string, which the caller treats as "skip this
		// page".
		if(subList != null && !subList.isEmpty()){
			businesskeysSB = new StringBuilder();
			businesskeysSB.append('(');
			for (int i = 0; i < subList.size(); i++) {
				businesskeysSB.append('?').append(',');
			}
			if (businesskeysSB.length() > 1) {
	            // Trims the final comma. For 3 ids, "(?,?,?," becomes "(?,?,?)".
	            businessKeys = businesskeysSB.substring(0, businesskeysSB.length() - 1) + ")";
	        }
		}		
		return businessKeys;
	}

	/**
	 * 获取插入SQL中参数
	 */
	private Object[] getInsertParam(JobEntity job, String operation, String entityNumber) {
		Long id = job.getId();
		// A job with no root id becomes its own root, and this is set on the passed entity itself.
		if (WfUtils.isEmpty(job.getRootJobId())) {
			job.setRootJobId(id);
		}		
		// One timestamp serves both FCREATEDATE and FMODIFYDATE, so new rows have equal values.
		Date date = WfUtils.now();
		// Positions must follow INSERTJOBSQL exactly. Lock expiration time and retries are passed
		// unchanged, and the state is always CREATED regardless of the job's own state.
		return new Object[] { id, rightVal(job.getJobType()), job.getLockExpirationTime(),
				rightVal(job.getLockOwnerId()), rightVal(job.getExecutionId()),
				rightVal(job.getProcessInstanceId()), rightVal(job.getProcessDefinitionId()),
				rightVal(job.getExceptionMessage()), rightVal(job.getJobHandlerType()),
				rightVal(job.getJobHandlerConfiguration()), rightVal(job.getBusinessKey()),
				rightVal(operation), rightVal(entityNumber),
				rightVal(job.getElementId()), date, date, 
				rightVal(job.getRootTraceNo()), JobStateEnum.CREATED.getNumber(),
				rightVal(job.getSource()), rightVal(job.getRootJobId()), job.getRetries(), rightVal(job.getBizTraceNo()) };
	}

	/**
	 * 防止空字符串到oracle中变成null
	 */
	private String rightVal(String val) {
		// Values WfUtils.isEmpty reports empty are stored as a single space, so readers get " "
		// back rather than an empty string.
		return WfUtils.isEmpty(val) ? " " : val;
	}

	/**
	 * null值转换为0
	 */
	private Long rightVal(Long val) {
		// Matches the NOT NULL DEFAULT 0 of the id columns, so a missing id is stored as 0.
		return (val == null) ? 0L : val;
	}

	/**
	 * get job status
	 */
	public JobStateEnum getJobStatus(Long id, String dbRoute) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fstate").append(KEYWORD_FROM).append(JOBTABLENAME).append(KEY_WHERE_FID);
		// The handler reads at most the first row, since fid is the primary key.
		String status = DB.query(DBRoute.of(dbRoute), sb.toString(), new Object[] { id },
				new ResultSetHandler<String>() {

					@Override
					public String handle(ResultSet rs) throws SQLException {
						if (rs.next()) {
							return rs.getString("fstate");
						} else {
							return null;
						}
					}
				});
		if (status != null) {
			// The stored fstate text is matched against each state's number, and
			// IllegalArgumentException is thrown when no state matches. A missing row returns null.
			return toJobState(status);
		}
		return null;
	}

	private JobStateEnum toJobState(String number) {
		// Linear, case-sensitive scan over the enum numbers.
		for (JobStateEnum state : JobStateEnum.values()) {
			if (number.equals(state.getNumber())) {
				return state;
			}
		}
		throw new IllegalArgumentException(number);
	}

	/**
	 * 删除远端库中的job,流程库中的job不在此删除
	 */
	public void deleteJob(JobEntity jobEntity) {
		// The job's source string is mapped back to a route key, and jobs whose source resolves to
		// the workflow route are left untouched here.
		String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
		if (!DBRoute.workflow.getRouteKey().equals(dbKey)) {
			String sql = "delete from " + JOBTABLENAME + KEY_WHERE_FID;
			// A new transaction keeps this delete independent of the caller's transaction. A
			// failure is rolled back, logged at info level and not rethrown.
			TXHandle h = TX.beginNew();
			try {
				DB.execute(DBRoute.of(dbKey), sql, new Object[] { jobEntity.getId() });
			} catch (Exception e) {
				h.markRollback();
				logger.info(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
			} finally {
				h.end();
			}
		}

	}

	/**
	 * find the specified job
	 */
	public JobEntity findById(Long id, String dbKey) {
		// Returns null when no row has this id; an existing row is mapped through setJobInfo.
		String sql = "select " + FIELD_FID + FIELD_FTYPE + FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID
				+ FIELD_FEXECUTIONID + FIELD_FPROCESSINSTANCEID + FIELD_FPROCDEFID + FIELD_FEXCEPTIONMSG
				+ FIELD_FHANDLERTYPE + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY + FIELD_FOPERATION
				+ FIELD_FENTITYNUMBER + FIELD_FELEMENTID + FIELD_FCREATEDATE + FIELD_FMODIFYDATE
				+ FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE + FIELD_FROOTJOBID + FIELD_FRETRIES + FBIZTRACENO
				+ KEYWORD_FROM + JOBTABLENAME + KEY_WHERE_FID;
		JobEntity job = DB.query(DBRoute.of(dbKey), sql, new Object[] { id }, new ResultSetHandler<JobEntity>() {

			@Override
			public JobEntity handle(ResultSet rs) throws SQLException {
				JobEntity job = null;
				if (rs.next()) {
					job = new JobEntityImpl();
					setJobInfo(rs, job);
				}
				return job;
			}

		});
		return job;
	}

	/**
	 * find the jobs of the specified business key
	 */
	public List<JobEntity> findByBusinessKey(String businessKey, String dbKey) {
		// When the table is missing, the route is also removed from the cached job sources before
		// the empty list is returned.
		boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
		if(!exist){
			boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
			if(!existTable){
				WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
				logger.info(String.format("cannot find t_wf_jobrecord in %s", dbKey));
				return Collections.emptyList();
			}
			WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
		}
		String sql = "select " + FIELD_FID + FIELD_FTYPE + FIELD_FLOCKEXPTIME + FIELD_FLOCKOWNERID
				+ FIELD_FEXECUTIONID + FIELD_FPROCESSINSTANCEID + FIELD_FPROCDEFID + FIELD_FEXCEPTIONMSG
				+ FIELD_FHANDLERTYPE + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY + FIELD_FOPERATION
				+ FIELD_FENTITYNUMBER + FIELD_FELEMENTID + FIELD_FCREATEDATE + FIELD_FMODIFYDATE
				+ FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE + FIELD_FROOTJOBID + FIELD_FRETRIES + FBIZTRACENO
				+ KEYWORD_FROM + JOBTABLENAME + " where fbusinesskey = ?";

		return DB.query(DBRoute.of(dbKey), sql, new Object[] { businessKey }, new ResultSetHandler<List<JobEntity>>() {

			@Override
			public List<JobEntity> handle(ResultSet rs) throws SQLException {
				JobEntity job = null;
				List<JobEntity> ret = new ArrayList<>(16);
				while (rs.next()) {
					String jobType = rs.getString("FTYPE");
					// Rows with FTYPE "event" are built with the "evt_job" constructor argument,
					// while all other rows use the default constructor.
					if ("event".equals(jobType)) {
						job = new JobEntityImpl("evt_job");
					} else {
						job = new JobEntityImpl();
					}
					setJobInfo(rs, job);
					ret.add(job);
				}
				return ret;
			}
		});
	}

	/**
	 * find all jobs those 're due
	 */
	public List<JobEntity> findExpiredJobs(String dbKey) {
		boolean exist = WfCacheHelper.existWfJobRecordTable(dbKey);
		if(!exist){
			boolean existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
			if(!existTable){
				WfCacheHelper.removeJobSourceOfDBRouteKey(dbKey);
				logger.info(String.format("cannot find t_wf_jobrecord in %s", dbKey));
				return Collections.emptyList();
			}
			WfCacheHelper.putWfJobRecordTable(dbKey, Boolean.TRUE);
		}

		// The batch size defaults to 50, and a value that fails to parse leaves 50 in place.
		Object val = WfConfigurationUtil.getConfigCenterVal("acquire.limit");
		int limit=50;
		try {
			if (val!=null) {
				limit=Integer.parseInt(String.valueOf(val));
			}
		}catch (Exception e){
			logger.error("val在limit类型转换时出错！原因：%s" + e.getMessage());
		}
		// The limit is an int concatenated into the SQL text, so only a parsed integer can reach
		// the query.
		String sql = "select top  "+limit+" "+ FIELD_FID + FIELD_FTYPE + FIELD_FLOCKEXPTIME
				+ FIELD_FLOCKOWNERID + FIELD_FEXECUTIONID + FIELD_FPROCESSINSTANCEID + FIELD_FPROCDEFID
				+ FIELD_FEXCEPTIONMSG + FIELD_FHANDLERTYPE + FIELD_FHANDLERCFG + FIELD_FBUSINESSKEY
				+ FIELD_FOPERATION + FIELD_FENTITYNUMBER + FIELD_FELEMENTID + FIELD_FCREATEDATE
				+ FIELD_FMODIFYDATE + FIELD_FROOTTRACENO + FIELD_FSTATE + FIELD_FSOURCE + FIELD_FROOTJOBID + FIELD_FRETRIES + FBIZTRACENO
				+ KEYWORD_FROM + JOBTABLENAME
				+ " where FLOCKEXPTIME >= ? and FLOCKEXPTIME <= ? and fstate in ('created','received','executing')  ";
		try {
			Date date = WfUtils.now();
			val = WfConfigurationUtil.getConfigCenterVal("acquireStep");
			int step = 3;
			try {
				if (val!=null) {
					step = Integer.parseInt(String.valueOf(val));
				}
			}catch (Exception e){
				logger.info(e.getMessage());
			}
			// The look-back is step days, with a default of 3 and 3 kept on a parse failure. For
			// step 3 the start is 259,200,000 ms before now. The 24L keeps the product in long
			// arithmetic.
			Date startTime = new Date(date.getTime()-step*24L*60*60*1000);
			logger.info(String.format("findExpiredJobs in databse[%s]", dbKey));
			List<JobEntity> jobs = DB.query(DBRoute.of(dbKey), sql, new Object[] { startTime, date },
					new ResultSetHandler<List<JobEntity>>() {

						@Override
						public List<JobEntity> handle(ResultSet rs) throws SQLException {
							List<JobEntity> ret = new ArrayList<JobEntity>(16);
							while (rs.next()) {
								JobEntity job = new JobEntityImpl();
								setJobInfo(rs, job);
								ret.add(job);
							}
							return ret;
						}
					});
			return jobs;
		} catch (Exception e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
			return Collections.emptyList();
		}
	}
	/**
	 * update job
	 * 
	 * @param dbKey
	 * @param entity
	 */
	public void update(String dbKey, JobEntity entity) {
		// Writes only the lock fields, retries and state for one id; all other columns keep their
		// stored values.
		String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FLOCKEXPTIME = ?,"
				+ "FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ?";
		// Runs in its own transaction, and a failure is rolled back and logged rather than thrown.
		TXHandle h = TX.beginNew();
		try {
			DB.execute(DBRoute.of(dbKey), sql,
					new Object[] { entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId() });
		} catch (Exception e) {
			h.markRollback();
			logger.info(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
		} finally {
			h.end();
		}
	}
	
	/**
	 * update job
	 * 
	 * @param dbKey
	 * @param entity
	 */
	public void updateState(String dbKey, ExecuteJob entity) {
		// Sets FEXECUTOR, which insert leaves at its default, together with state and root trace
		// number.
		String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FEXECUTOR = ?,"
				+ "FSTATE = ?,FROOTTRACENO=? where fid = ?";
		// Uses TX.requiresNew and releases the handle with close(), and failures are rolled back
		// and logged without being rethrown.
		TXHandle h = TX.requiresNew();
		try {
			DB.execute(DBRoute.of(dbKey), sql,
					new Object[] { entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId() });
		} catch (Exception e) {
			h.markRollback();
			logger.info(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
		} finally {
			h.close();
		}
	}

	/**
	 * Columns are read by name, so every select used with this method must include all of them;
	 * the three finders share the same column list for that reason. getLong and getInt return 0
	 * for SQL NULL.
	 */
	private void setJobInfo(ResultSet rs, JobEntity job) throws SQLException {
		job.setId(rs.getLong("FID"));
		job.setJobType(rs.getString("FTYPE"));
		// getTimestamp keeps the time of day in these datetime columns.
		job.setLockExpirationTime(rs.getTimestamp("FLOCKEXPTIME"));
		job.setLockOwnerId(rs.getString("FLOCKOWNERID"));
		job.setExecutionId(rs.getLong("FEXECUTIONID"));
		job.setProcessDefinitionId(rs.getLong("FPROCDEFID"));
		job.setProcessInstanceId(rs.getLong("FPROCESSINSTANCEID"));
		job.setExceptionMessage(rs.getString("FEXCEPTIONMSG"));
		job.setJobHandlerType(rs.getString("FHANDLERTYPE"));
		job.setJobHandlerConfiguration(rs.getString("FHANDLERCFG"));
		job.setBusinessKey(rs.getString("FBUSINESSKEY"));
		job.setOperation(rs.getString("FOPERATION"));
		job.setEntityNumber(rs.getString("FENTITYNUMBER"));
		job.setElementId(rs.getString("FELEMENTID"));
		job.setCreateDate(rs.getTimestamp("FCREATEDATE"));
		job.setModifyDate(rs.getTimestamp("FMODIFYDATE"));
		job.setRootTraceNo(rs.getString("FROOTTRACENO"));
		job.setState(rs.getString("FSTATE"));
		job.setSource(rs.getString("FSOURCE"));
		job.setRootJobId(rs.getLong("FROOTJOBID"));
		job.setRetries(rs.getInt("FRETRIES"));
		job.setBizTraceNo(rs.getString("FBIZTRACENO"));
	}

	/**
	 * Overwrites FEXCEPTIONMSG for one id in its own transaction, and a failure is rolled back and
	 * logged, not thrown.
	 */
	public void updateErrorMsg(String dbKey, Long taskId, String error) {
		String sql = KEYWORD_UPDATE + JOBTABLENAME + " set FEXCEPTIONMSG = ? where fid = ?";
		TXHandle h = TX.beginNew();
		try {
			DB.execute(DBRoute.of(dbKey), sql, new Object[] { error, taskId });
		} catch (Exception e) {
			h.markRollback();
			logger.info(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
		} finally {
			h.end();
		}
	}
	
	
}
