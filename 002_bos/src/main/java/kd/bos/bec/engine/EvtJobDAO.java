/*
 * Stores event-engine jobs in the t_evt_jobrecord table on a chosen database route and reads them
 * back. insert picks the route and creates the table and its key on first use, recording in a
 * cache keyed by route that the table exists. It then batch-inserts one row per job. findById and
 * findExpiredJobs turn rows back into EvtJobEntityImpl objects through the shared setJobInfo
 * mapping. updateState, update, updateErrorMsg and deleteJob each run one statement in its own
 * transaction handle, roll back and log on failure, and never rethrow.
 */
package kd.bos.bec.engine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;

public class EvtJobDAO {
    protected static Log logger = LogFactory.getLog(EvtJobDAO.class);
    /**
     * Used only for the table existence checks; the SQL strings below spell the table name out
     * literally.
     */
    private static final String JOBTABLENAME = "t_evt_jobrecord";
    private static final String UPDATE = "update ";
    /**
     * Runs right after CREATEJOBSQL and makes FID the only key, so inserting an id that is already
     * stored violates it.
     */
    private static final String ADDPRIMARYKEY = "ALTER TABLE t_evt_jobrecord ADD CONSTRAINT PK_EVT_JOBRECORD PRIMARY KEY (FID)";
    /**
     * String columns default to a single space and numeric columns to 0, with FRETRIES defaulting
     * to 3; rightVal produces the same space and 0 values for the columns that insert writes.
     */
    private static final String CREATEJOBSQL = "CREATE TABLE t_evt_jobrecord (  FID bigint NOT NULL DEFAULT 0,  FTYPE varchar(30) NOT NULL DEFAULT ' ',  FLOCKEXPTIME datetime DEFAULT NULL,  FLOCKOWNERID varchar(100) NOT NULL DEFAULT ' ',  FEXCLUSIVE char(1) DEFAULT NULL,  FEXECUTIONID bigint NOT NULL DEFAULT 0,  FPROCESSINSTANCEID bigint NOT NULL DEFAULT 0,  FPROCDEFID bigint NOT NULL DEFAULT 0,  FRETRIES int NOT NULL DEFAULT 3,  FEXCEPTIONMSG NCLOB ," +
            "  FDUEDATE datetime DEFAULT NULL,    FREPEAT varchar(30) NOT NULL DEFAULT ' ',  FHANDLERTYPE varchar(30) NOT NULL DEFAULT ' ',  FHANDLERCFG NCLOB,  FBUSINESSKEY varchar(36) NOT NULL DEFAULT ' ',  FOPERATION varchar(100) NOT NULL DEFAULT ' ',  FENTITYNUMBER varchar(50) NOT NULL DEFAULT ' ',  FELEMENTID varchar(80) NOT NULL DEFAULT ' ',  FCREATEDATE datetime DEFAULT NULL,  FMODIFYDATE datetime DEFAULT NULL," +
            "  FSRCJOBID bigint NOT NULL DEFAULT 0,  FROOTTRACENO varchar(100) NOT NULL DEFAULT ' ',  FExecutor varchar(100) NOT NULL DEFAULT ' ',  FSUCCESS char(1) NOT NULL DEFAULT '0',  fendtime datetime DEFAULT NULL,  fduration bigint NOT NULL DEFAULT 0,  fstate varchar(100) NOT NULL DEFAULT ' ',  FSOURCE varchar(100) NOT NULL DEFAULT ' ',  FSRCTRACEID varchar(100) NOT NULL DEFAULT ' ',  FBIZKEY varchar(500) NOT NULL DEFAULT ' ',  FROOTEVENTINSTID bigint NOT NULL DEFAULT 0,  FROOTJOBID bigint NOT NULL DEFAULT 0  )";
    /**
     * Its 24 placeholders match, in order, the array built by getInsertParam. Columns not listed,
     * such as FDUEDATE, FExecutor, FSUCCESS and fduration, take their table defaults.
     */
    private static final String INSERTJOBSQL = "insert into t_evt_jobrecord(  FID,  FTYPE,  FLOCKEXPTIME,  FLOCKOWNERID,  FEXECUTIONID,  FPROCESSINSTANCEID,  FPROCDEFID,  FEXCEPTIONMSG,  FHANDLERTYPE,  FHANDLERCFG,  FBUSINESSKEY,  FOPERATION,  FENTITYNUMBER,  FELEMENTID,  FCREATEDATE,  FMODIFYDATE,  FROOTTRACENO,  FSTATE,  FSOURCE,  FROOTJOBID, FRETRIES, FBIZKEY, FSRCTRACEID,FROOTEVENTINSTID ) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Changes the passed jobs: each gets its source overwritten and may get its root job id
     * filled. An empty or missing route key means the workflow route. An empty job list still runs
     * the table check and can still create the table.
     */
    public void insert(List<EvtJobEntity> jobs, final String operation, final String entityNumber, String dbrouteKey) {
        // 将job写到指定的表里面
        DBRoute dbRoute = DBRoute.workflow;
        if (WfUtils.isNotEmpty(dbrouteKey)) {
            dbRoute = DBRoute.of(dbrouteKey);
        }
        List<Object[]> params = new ArrayList<Object[]>(jobs.size());
        // 给t_evt_jobrecord设置先双重判断一遍，先判断缓存，缓存没有再判断该表
        // 表不存在就建表，再设置主键
        boolean existTable = WfCacheHelper.existEvtJobRecordTable(dbRoute.getRouteKey());
        // A cache hit skips both the existence query and the DDL. The cache is keyed by the
        // resolved route key, so calls with an empty dbrouteKey are cached under the workflow
        // route.
        if (!existTable) {
            existTable = DB.exitsTable(dbRoute, JOBTABLENAME);
            if (!existTable) {
                // 未查询到需要的job记录表，先新建 t_evt_jobrecord表
                long begin=System.currentTimeMillis();
                DB.execute(dbRoute, CREATEJOBSQL, new Object[0]);
                DB.execute(dbRoute, ADDPRIMARYKEY, new Object[0]);
                logger.info(String.format("[%s]中没有该表，需要新增[%s]",dbrouteKey,System.currentTimeMillis()));
                logger.info(String.format("在[%s]中建表，耗时[%s]",dbrouteKey,System.currentTimeMillis()-begin));
            }else{
                logger.info(String.format("[%s]中已存在该表",dbrouteKey));
            }
            // 存缓存
            WfCacheHelper.putEventJobSourceOfDbRouteKey(dbRoute.getRouteKey());
        }
        // The source is derived from the route the row is actually written to; deleteJob later
        // derives its route back from this field.
        for (EvtJobEntity job : jobs) {
            // 设置来源
            job.setSource(JobHandleStrategyFactory.genenateSource(dbRoute.getRouteKey()));
            params.add(getInsertParam(job, operation, entityNumber));
        }

        // An empty list sends no batch to the database.
        if (!params.isEmpty()) {
            // 将job数据写到t_evt_jobrecord表中
            long begin=System.currentTimeMillis();
            DB.executeBatch(dbRoute, INSERTJOBSQL, params);
            logger.info(String.format("在[%s]中向t_evt_jobrecord表写数据，耗时[%s]",dbrouteKey,System.currentTimeMillis()-begin));
        }
    }

    /**
     * A job with an empty root job id becomes its own root: for example, job 1001 with no root is
     * stored with FROOTJOBID 1001. Created and modified dates share one timestamp. FSTATE keeps
     * ERRORED and stores CREATED for any other state. FPROCESSINSTANCEID receives the job's event
     * id.
     */
    private Object[] getInsertParam(EvtJobEntity job, String operation, String entityNumber) {
        Long id = job.getId();
        if (WfUtils.isEmpty(job.getRootJobId())) {
            job.setRootJobId(id);
        }
        Date date = WfUtils.now();
        return new Object[]{id, rightVal(job.getJobType()), job.getLockExpirationTime(), rightVal(job.getLockOwnerId()), rightVal(job.getExecutionId()), rightVal(job.getEventId()), rightVal(job.getProcessDefinitionId()), rightVal(job.getExceptionMessage()), rightVal(job.getJobHandlerType()), rightVal(job.getJobHandlerConfiguration()), rightVal(job.getBusinessKey()), rightVal(operation), rightVal(entityNumber), rightVal(job.getElementId()), date, date, rightVal(job.getRootTraceNo()), JobStateEnum.ERRORED.getNumber().equals(job.getState()) ? job.getState() : JobStateEnum.CREATED.getNumber(), rightVal(job.getSource()), rightVal(job.getRootJobId()), job.getRetries(), rightVal(job.getBizKey()), rightVal(job.getSrcTraceId()), rightVal(job.getRootEventInstId())};
    }

    /**
     * Returns a single space when WfUtils.isEmpty is true, which matches the NOT NULL DEFAULT ' '
     * columns, so empty strings read back as " " and not as "".
     */
    private String rightVal(String val) {
        return WfUtils.isEmpty(val) ? " " : val;
    }

    /**
     * Returns 0 for null, matching the NOT NULL DEFAULT 0 bigint columns.
     */
    private Long rightVal(Long val) {
        return val == null ? 0L : val;
    }

    /**
     * Writes executor, state and root trace number to the row with the job's id. A statement error
     * is logged at info and swallowed, and a missing row goes unnoticed.
     */
    public void updateState(String dbKey, ExecuteJob entity) {
        String sql = "update t_evt_jobrecord set FEXECUTOR = ?,FSTATE = ?,FROOTTRACENO=? where fid = ?";
        // The handle is paired with markRollback in the catch and end in the finally; the other
        // writers below use the same pattern.
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[]{entity.getExecutor(), entity.getState(), entity.getRootTraceNo(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]状态失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Returns null when no row has the id; if more than one row matched, only the first would be
     * read. Unlike findExpiredJobs, this method does not check whether the table exists.
     */
    public EvtJobEntity findById(Long id,String dbKey) {
        String sql = "select  FID, FTYPE, FLOCKEXPTIME, FLOCKOWNERID, FEXECUTIONID, FPROCESSINSTANCEID, FPROCDEFID, FEXCEPTIONMSG, FHANDLERTYPE, FHANDLERCFG, FBUSINESSKEY, FOPERATION, FENTITYNUMBER, FELEMENTID, FCREATEDATE, FMODIFYDATE, FROOTTRACENO, FSTATE, FSOURCE, FROOTJOBID, FRETRIES, FBIZKEY, FSRCTRACEID, FROOTEVENTINSTID from t_evt_jobrecord where fid = ?";

        EvtJobEntity job = DB.query(DBRoute.of(dbKey), sql, new Object[]{id}, new ResultSetHandler<EvtJobEntity>() {

            @Override
            public EvtJobEntity handle(ResultSet rs) throws Exception {
                EvtJobEntity job = null;
                if (rs.next()) {
                    job = new EvtJobEntityImpl();
                    setJobInfo(rs, job);
                }
                return job;
            }
        });
        return job;
    }

    /**
     * The column mapping shared by both readers. Timestamp columns are null-checked so a NULL
     * stays a null Date. getLong and getInt return 0 for a SQL NULL. FPROCESSINSTANCEID goes to
     * setProcessInstanceId, while insert fills it from getEventId.
     */
    private void setJobInfo(ResultSet rs, EvtJobEntity job) throws SQLException {
        job.setId(rs.getLong("FID"));
        job.setJobType(rs.getString("FTYPE"));
        if (rs.getTimestamp("FLOCKEXPTIME") != null)
            job.setLockExpirationTime(new Date(rs.getTimestamp("FLOCKEXPTIME").getTime()));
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
        if (rs.getTimestamp("FCREATEDATE") != null)
            job.setCreateDate(new Date(rs.getTimestamp("FCREATEDATE").getTime()));
        if (rs.getTimestamp("FMODIFYDATE") != null)
            job.setModifyDate(new Date(rs.getTimestamp("FMODIFYDATE").getTime()));
        job.setRootTraceNo(rs.getString("FROOTTRACENO"));
        job.setState(rs.getString("FSTATE"));
        job.setSource(rs.getString("FSOURCE"));
        job.setRootJobId(rs.getLong("FROOTJOBID"));
        job.setRetries(rs.getInt("FRETRIES"));
        job.setBizKey(rs.getString("FBIZKEY"));
        job.setSrcTraceId(rs.getString("FSRCTRACEID"));
        job.setRootEventInstId(rs.getLong("FROOTEVENTINSTID"));
    }

    /**
     * The route comes from the job's source field. When that route is the workflow route, this
     * method deletes nothing.
     */
    public void deleteJob(EvtJobEntity jobEntity) {
        String dbKey = JobHandleStrategyFactory.getDBRouteKey(jobEntity.getSource());
        if (!DBRoute.workflow.getRouteKey().equals(dbKey)) {
            // 远程库执行删除
            String sql = "delete from t_evt_jobrecord where fid = ?";
            TXHandle h = TX.beginNew();
            try {
                DB.execute(DBRoute.of(dbKey), sql, new Object[]{jobEntity.getId()});
            } catch (Exception e) {
                h.markRollback();
                logger.info(String.format("删除远端库中的job[%s]失败.", jobEntity.getId()));
            } finally {
                h.end();
            }
        }
    }

    /**
     * Writes lock expiry, lock owner, retry count and state. Failures are logged and swallowed,
     * like the other writers.
     */
    public void update(String dbKey, EvtJobEntity entity) {
        String sql = "update t_evt_jobrecord set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[]{entity.getLockExpirationTime(), entity.getLockOwnerId(), entity.getRetries(), entity.getState(), entity.getId()});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("删除远端库中的job[%s]失败，失败原因：[%s]", entity.getId(), e.getMessage()));
        } finally {
            h.end();
        }
    }

    /**
     * Returns an empty list when the table is absent, and null when the query throws. A database
     * hit on the table check is not written to the cache, unlike in insert.
     */
    public List<EvtJobEntity> findExpiredJobs(String dbKey) {
        boolean existTable = WfCacheHelper.existEvtJobRecordTable(dbKey);
        if (!existTable) {
            // 缓存中没有该表记录，查询数据库有无该表
            existTable = DB.exitsTable(DBRoute.of(dbKey), JOBTABLENAME);
        }
        // Reached only after both the cache and the database report that no table exists.
        if (!existTable){
            return Collections.emptyList();
        }
        // Selects at most 50 rows whose state is CREATED, PREEXECUTING or EXECUTING and whose lock
        // expiry is at or before now. For example, an EXECUTING job locked until 10:00 is returned
        // at 10:05. Rows with a NULL FLOCKEXPTIME never match, because a comparison with NULL is
        // not true in SQL.
        String sql = "select top 50 "
                + "  FID, "
                + "  FTYPE, "
                + "  FLOCKEXPTIME, "
                + "  FLOCKOWNERID, "
                + "  FEXECUTIONID, "
                + "  FPROCESSINSTANCEID, "
                + "  FPROCDEFID, "
                + "  FEXCEPTIONMSG, "
                + "  FHANDLERTYPE, "
                + "  FHANDLERCFG, "
                + "  FBUSINESSKEY, "
                + "  FOPERATION, "
                + "  FENTITYNUMBER, "
                + "  FELEMENTID, "
                + "  FCREATEDATE, "
                + "  FMODIFYDATE, "
                + "  FROOTTRACENO, "
                + "  FSTATE, "
                + "  FSOURCE, "
                + "  FROOTJOBID, "
                + "  FRETRIES , "
                + " FBIZKEY, "
                + " FSRCTRACEID, "
                + " FROOTEVENTINSTID"
                + " from "
                + "t_evt_jobrecord where "
                + "(fstate=? or fstate=? or fstate=?) and FLOCKEXPTIME <= ?";
        // One timestamp serves as the cutoff for the whole query.
        Date date = WfUtils.now();
        try {
            logger.info(String.format("findExpiredJobs in databse[%s]",dbKey));
            List<EvtJobEntity> jobs = DB.query(DBRoute.of(dbKey), sql,
                    new Object[]{JobStateEnum.CREATED.getNumber(),JobStateEnum.PREEXECUTING.getNumber(),JobStateEnum.EXECUTING.getNumber(),
                            date}, new ResultSetHandler<List<EvtJobEntity>>() {
                        @Override
                        public List<EvtJobEntity> handle(ResultSet rs) throws Exception {
                            List<EvtJobEntity> ret = new ArrayList<EvtJobEntity>(rs.getRow());
                            // Each matching row becomes a new entity through setJobInfo, in the
                            // order the database returns the rows.
                            while (rs.next()) {
                                EvtJobEntity job = new EvtJobEntityImpl();
                                setJobInfo(rs, job);
                                ret.add(job);
                            }
                            return ret;
                        }
                    });
            return jobs;
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return null;
    }

    /**
     * Overwrites FEXCEPTIONMSG with error as given, including null, for the row with taskId.
     * Failures are logged and swallowed.
     */
    public void updateErrorMsg(String dbKey, Long taskId, String error) {
        String sql = "update t_evt_jobrecord set FEXCEPTIONMSG = ? where fid = ?";
        TXHandle h = TX.beginNew();
        try {
            DB.execute(DBRoute.of(dbKey), sql, new Object[]{error, taskId});
        } catch (Exception e) {
            h.markRollback();
            logger.info(String.format("更新job[%s]错误信息失败，失败原因：[%s]", taskId, e.getMessage()));
        } finally {
            h.end();
        }
    }
}
