/*
 * Scheduled cleanup of workflow history data. When the parameter map is non-empty, its "mTables"
 * entry is parsed as a JSON object that maps table names to comma-separated locale lists, and rows
 * in those locales are deleted from each table, except Chinese locales. On every run, participant
 * rows with a process instance but no task are then deleted from four participant tables. After
 * that, variables of ended process instances are deleted, except appnumber and pageParameter. Each
 * step handles one bounded batch per run. The variable step stores its position in the
 * configuration center under "hiVariableDate", so later runs continue past it.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/***
 * 定时删除多语言表中指定语言的数据,删除参与者表,已结束流程实例的历史变量除appnumber和pageParameter外全部删除
 */
public class ClearHistoryDataTask extends AbstractTask {

    protected Log logger = LogFactory.getLog(this.getClass().getName());
    private final static Object MTABLES_STR = "mTables";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
        // 特殊处理多语言和流程与任务参与者
        if (param != null && !param.isEmpty()) {
            String mTables = (String)param.get(MTABLES_STR);
            removeMultiLangTables(mTables);
        }
        // Runs on every call, whether or not parameters were given.
        removeParticipantTable();
        removeHiVariableTables();
    }

    private final static String HIVARIABLEDATE = "hiVariableDate";

    /**
     * Finds a start date: the saved "hiVariableDate" text, or, when none is saved, the oldest
     * creation date of an ended process instance. It then takes up to 5000 ended instances created
     * strictly after that date, stores the newest creation date among them as the next start, and
     * deletes their variables. For example, with a saved date D, the next run handles instances
     * created after the newest of the instances selected after D.
     */
    private void removeHiVariableTables() {

        String lastDateText = (String)WfConfigurationUtil.getConfigCenterVal(HIVARIABLEDATE);
        Date lastDate = null;
        if (lastDateText == null) {
            DataSet ds = null;
            try {
                ds = DB.queryDataSet("removeHiVariableTables", DBRoute.workflow,
                    "SELECT MIN(FCREATEDATE) AS minDate FROM T_WF_HIPROCINST WHERE FENDTIME IS NOT NULL");
                if (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    lastDate = row.getDate("minDate");
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } else {
            try {
                // The saved text was written with the same DateFormat.getInstance() format at the
                // save below. If parsing fails, the message is logged and lastDate stays null, so
                // nothing is deleted.
                lastDate = DateFormat.getInstance().parse(lastDateText);
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        // Null when no ended instance exists or the saved text could not be parsed.
        if (lastDate == null) {
            return;
        }
        String querySql =
            "SELECT TOP 5000 FID,FCREATEDATE FROM t_wf_hiprocinst where FENDTIME is not null and fcreatedate > ? order by fcreatedate";
        // Copied into a final variable so the anonymous handler can read it.
        final Date startDate = lastDate;
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql, new Object[] {lastDate},
            new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws SQLException {
                    Date latestDate = startDate;
                    List<Object[]> ret = new ArrayList<Object[]>(16);
                    while (rs.next()) {
                        Object[] idRow = {rs.getLong("FID")};
                        ret.add(idRow);
                        // latestDate ends as the date of the last row returned. The query orders
                        // by FCREATEDATE, so that row is the newest.
                        latestDate = rs.getTimestamp("FCREATEDATE");
                    }
                    // The new position is saved inside the result handler, before the variable
                    // deletes at the end of the method run.
                    DynamicObject value =
                        BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,key,value", new QFilter[] {
                            new QFilter("key", "=", HIVARIABLEDATE)});
                    // On the first run no record exists yet, so a new wf_confcenter object with
                    // this key is created.
                    if (value == null) {
                        value = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_confcenter"));
                        value.set("key", HIVARIABLEDATE);
                    }
                    // When no rows came back, latestDate is still startDate, so the stored value
                    // is written back unchanged.
                    value.set("value", DateFormat.getInstance().format(latestDate));
                    DynamicObject[] dynObjs = {value};
                    SaveServiceHelper.save(dynObjs);
                    return ret;
                }
            });
        String batchSql = "DELETE FROM t_wf_hivarinst WHERE FPROCINSTID = ? and fname not in ('appnumber','pageParameter')";

        // Each id row binds FPROCINSTID, so all remaining variables of that instance except the
        // two kept names are removed.
        WfUtils.executeBatch(batchSql, ids, 2000);
    }

    private void removeParticipantTable() {
        removeParticipant();
    }

    /**
     * Selects up to 10000 FIDs from t_wf_hiparticipant with a process instance id above 0 and task
     * id 0. The same ids are then deleted from the runtime and history participant tables and
     * their _l tables. The table the ids came from is cleared last.
     */
    private void removeParticipant() {
        String querySql = "SELECT TOP 10000 FID FROM t_wf_hiparticipant where FPROCINSTID>0 and FTASKID=0 ";
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql, new Object[] {},
            new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws SQLException {
                    List<Object[]> ret = new ArrayList<Object[]>(16);
                    while (rs.next()) {
                        Object[] keyRow = {rs.getLong("FID")};
                        ret.add(keyRow);
                    }
                    return ret;
                }
            });
        String deleteSQL = "Delete from t_wf_participant where FID=? ";
        WfUtils.executeBatch(deleteSQL, ids, 2000);
        deleteSQL = "Delete from t_wf_participant_l where FID=? ";
        WfUtils.executeBatch(deleteSQL, ids, 2000);
        deleteSQL = "Delete from t_wf_hiparticipant where FID=? ";
        WfUtils.executeBatch(deleteSQL, ids, 2000);
        deleteSQL = "Delete from t_wf_hiparticipant_l where FID=? ";
        WfUtils.executeBatch(deleteSQL, ids, 2000);
    }

    private void removeMultiLangTables(String mTables) {
        // The cast requires mTables to parse to a JSON object, such as a map from table name to
        // locale list.
        JSONObject jsonObject = (JSONObject)JSON.parse(mTables);
        if (jsonObject != null) {
            Iterator<String> iter = jsonObject.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each value must be a string; any other type raises a ClassCastException.
                String removeLang = (String)jsonObject.get(key);
                removeTableData(key, removeLang);
            }
        }
    }

    /**
     * The table name is inserted directly into the SQL text, so it is checked with isTableName
     * first, while locale ids are bound as parameters. For example, removeLang "en_US,zh_CN,ja_JP"
     * gives the clause "(?,?)" with parameters [en_US, ja_JP], because zh_CN is skipped.
     */
    private void removeTableData(final String key, final String removeLang) {
        if (!isTableName(key)) {
            logger.info(String.format("invalid table name [%s], skipped.", key));
            return;
        }
        StringBuilder sb = new StringBuilder();
        // 语言标识作为查询参数传入
        List<Object> localeParams = new ArrayList<Object>(16);
        if (removeLang != null) {
            sb = sb.append("(");
            String[] arr = StringUtils.split(removeLang, ",");
            for (String localeId : arr) {
                if (WfUtils.isNotEmpty(localeId) && !"zh_CN".equalsIgnoreCase(localeId)
                    && !"zh-CN".equalsIgnoreCase(localeId) && !"CN".equalsIgnoreCase(localeId)) {
                    sb = sb.append("?").append(",");
                    localeParams.add(localeId);
                }
            }
            // A length of 1 means only "(" was appended: every listed locale was empty or Chinese,
            // so no rows are deleted.
            if (sb.length() == 1) {
                return;
            }
            // Removes the trailing comma before the closing parenthesis.
            sb = sb.deleteCharAt(sb.length() - 1);
            sb = sb.append(")");
        }
        // Takes at most 10000 rows per table in each run.
        String querySql = String.format("SELECT top 10000 FPKID FROM %s where FLOCALEID in %s ", key, sb.toString());
        List<Object[]> ids = DB.query(DBRoute.workflow, querySql, localeParams.toArray(),
            new ResultSetHandler<List<Object[]>>() {
                @Override
                public List<Object[]> handle(ResultSet rs) throws SQLException {
                    List<Object[]> ret = new ArrayList<Object[]>(16);
                    while (rs.next()) {
                        // FPKID is read as a string, and each row binds one delete below.
                        Object[] keyRow = {rs.getString("FPKID")};
                        ret.add(keyRow);
                    }
                    return ret;
                }
            });
        String deleteSQL = String.format("Delete from %s where FPKID=? ", key);
        WfUtils.executeBatch(deleteSQL, ids, 2000);
    }

    /**
     * Accepts only letters, digits, underscores and dots. For example, "t_wf_x_l" passes, while
     * "t;x" or a name with a space fails. Character.isLetterOrDigit also accepts non-ASCII
     * letters.
     */
    private static boolean isTableName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }
}
