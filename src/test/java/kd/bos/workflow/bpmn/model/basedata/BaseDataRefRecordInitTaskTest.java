/*
 * Stores a model resource through the engine, then inserts an enabled process definition pointing
 * at it. It also inserts that definition's default scheme and a stale reference record for a node
 * named "gone". It runs BaseDataRefRecordInitTask once and reads back the records of that
 * definition and scheme. The expected result is a single record for the role in ut1's
 * participants, with the stale record gone.
 */
package kd.bos.workflow.bpmn.model.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Launcher;
import kd.bos.id.ID;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/** The scheduled task that records again which base data (roles...) each published process refers to. */
class BaseDataRefRecordInitTaskTest {

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    /**
     * %s takes the process key and %d the role id. ut1's participants are one role entry and one
     * user entry without an id, and only the role is expected as a record.
     */
    private static final String MODEL = "{\"resourceId\":\"canvas\",\"stencil\":{\"id\":\"BPMNDiagram\"},\"properties\":{\"number\":\"%s\",\"name\":\"引用\"},"
            + "\"childShapes\":[{\"resourceId\":\"s\",\"stencil\":{\"id\":\"StartSignalEvent\"},\"properties\":{},\"outgoing\":[{\"resourceId\":\"f1\"}]},"
            + "{\"resourceId\":\"ut1\",\"stencil\":{\"id\":\"UserTask\"},\"properties\":{\"name\":\"审批\",\"participant\":{\"participant\":"
            + "[{\"type\":\"role\",\"roleId\":%d},{\"type\":\"user\"}]}},\"outgoing\":[]},"
            + "{\"resourceId\":\"f1\",\"stencil\":{\"id\":\"SequenceFlow\"},\"properties\":{},\"target\":{\"resourceId\":\"ut1\"}}]}";

    @Test
    void recordsTheRolesOfEnabledDefinitions() {
        // Generated ids keep this test's rows apart from any other data in the workflow database.
        long roleId = ID.genLongId(), procDefId = ID.genLongId(), schemeId = ID.genLongId();
        String key = "bd" + procDefId;
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
        // The resource is created and inserted inside an engine command, and the id assigned there
        // is returned for the definition and scheme rows.
        Long resourceId = cfg.getCommandExecutor().execute(ctx -> {
            ResourceEntity resource = ctx.getResourceEntityManager().create();
            resource.setName(key + ".bpmn20.json");
            resource.setData(String.format(MODEL, key, roleId));
            ctx.getResourceEntityManager().insert(resource);
            return resource.getId();
        });
        // an enabled definition with its default scheme, and a record of a node the model no longer has
        DB.execute(DBRoute.workflow, "insert into t_wf_procdef (fid, fkey, fenable, fresourceid) values (?, ?, 'enable', ?)",
                new Object[] {procDefId, key, resourceId});
        // fdefault '1' makes this the definition's default scheme.
        DB.execute(DBRoute.workflow, "insert into t_wf_dynconfscheme (fid, fprocdefid, fjsonresourceid, fdefault) values (?, ?, ?, '1')",
                new Object[] {schemeId, procDefId, resourceId});
        // A record for activity 'gone', which the model does not have. It must not survive the
        // task.
        DB.execute(DBRoute.workflow, "insert into t_wf_basedatarefrecord (fid, fprocdefid, fschemeid, fvalue, ftype, factivityid, fproperty)"
                + " values (?, ?, ?, 1, 'workflowRole', 'gone', 'participant')",
                new Object[] {ID.genLongId(), procDefId, schemeId});

        // The task runs with the current request context and no parameters.
        new BaseDataRefRecordInitTask().execute(RequestContext.get(), new HashMap<>());

        List<String> records = DB.query(DBRoute.workflow,
                "select ftype, fvalue, factivityid, fproperty from t_wf_basedatarefrecord where fprocdefid = ? and fschemeid = ?",
                new Object[] {procDefId, schemeId}, rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        // Each record is flattened to "type value activity property" so the whole
                        // result compares as one list.
                        out.add(rs.getString(1) + " " + rs.getLong(2) + " " + rs.getString(3) + " " + rs.getString(4));
                    }
                    return out;
                });
        // Exactly one row remains: the stale 'gone' record is replaced, not kept alongside the new
        // one.
        assertEquals(List.of("workflowRole " + roleId + " ut1 participant"), records);
    }
}
