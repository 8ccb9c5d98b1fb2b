/*
 * Seeds the workflow history tables with raw SQL, runs ClearHistoryDataTask once with an empty
 * parameter map, and reads back what remains. The ended instance gets two variables, a
 * process-level and a task-level history participant, and a live participant row sharing the
 * process-level id. After the task runs, only the appnumber variable and the task participant
 * survive, and the live row is gone.
 */
package kd.bos.workflow.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.ClearHistoryDataTask;

/** The scheduled clean-up of the history of ended processes. */
class ClearHistoryDataTaskTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * Thin wrappers over the workflow route: sql executes a statement, and names collects the
     * first column of every result row as strings, in query order.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.workflow, sql, params);
    }

    private static List<String> names(String sql, Object... params) {
        return DB.query(DBRoute.workflow, sql, params, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1));
            }
            return out;
        });
    }

    @Test
    void removesVariablesAndParticipantsOfEndedProcesses() {
        long old = ID.genLongId(), ended = ID.genLongId();
        // 3600_000 ms is one hour, added to the current time and used as both the creation and the
        // end time of the instance whose rows are checked.
        long soon = System.currentTimeMillis() + 3600_000L;
        // an ended instance long ago and one created after any earlier clean-up mark
        sql("insert into t_wf_hiprocinst (fid, fcreatedate, fendtime) values (?, ?, ?)", old, Timestamp.valueOf("2000-01-01 00:00:00"),
                Timestamp.valueOf("2000-01-02 00:00:00"));
        sql("insert into t_wf_hiprocinst (fid, fcreatedate, fendtime) values (?, ?, ?)", ended, new Timestamp(soon), new Timestamp(soon));
        for (String name : new String[] {"amount", "appnumber"}) {
            sql("insert into t_wf_hivarinst (fid, fname, fprocinstid) values (?, ?, ?)", ID.genLongId(), name, ended);
        }
        long procPart = ID.genLongId(), taskPart = ID.genLongId();
        // procPart is the id of both the history and the live participant row, so the last
        // assertion can find the live row by that id alone.
        sql("insert into t_wf_hiparticipant (fid, fprocinstid, ftaskid, ftype) values (?, ?, 0, 'proc')", procPart, ended);
        sql("insert into t_wf_participant (fid, fprocinstid, ftaskid, ftype) values (?, ?, 0, 'proc')", procPart, ended);
        sql("insert into t_wf_hiparticipant (fid, fprocinstid, ftaskid, ftype) values (?, ?, ?, 'task')", taskPart, ended, ID.genLongId());

        new ClearHistoryDataTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(List.of("appnumber"), names("select fname from t_wf_hivarinst where fprocinstid = ?", ended));
        assertEquals(List.of("task"), names("select ftype from t_wf_hiparticipant where fprocinstid = ?", ended));
        assertEquals(List.of(), names("select ftype from t_wf_participant where fid = ?", procPart));
    }
}
