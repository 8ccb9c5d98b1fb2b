/*
 * Builds failed jobs from query rows of other job tables and inserts them. Both entry points run
 * through fromRow, which copies the common columns, records the source job id and stamps the
 * modify time. The dead-letter path then layers on its extra columns before the insert. The timer
 * path inserts right away. The pair tables drive the copying: each pair maps an entity property
 * (index 0) to a row column (index 1).
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class FailedJobEntityManagerImpl extends AbstractEntityManager<FailedJobEntity> implements FailedJobEntityManager {

    /**
     * Columns that the dead-letter and the timer rows both carry, copied by fromRow for either
     * source.
     */
    private static final String[][] COMMON = { { "businessKey", "FBUSINESSKEY" }, { "executionId", "FEXECUTIONID" },
            { "processInstanceId", "FPROCESSINSTANCEID" }, { "processDefinitionId", "FPROCDEFID" },
            { "elementId", "FELEMENTID" }, { "operation", "FOPERATION" }, { "entityNumber", "FENTITYNUMBER" },
            { "jobType", "FTYPE" }, { "jobHandlerType", "FHANDLERTYPE" }, { "jobHandlerConfiguration", "FHANDLERCFG" },
            { "rootTraceNo", "FROOTTRACENO" }, { "exceptionMessage", "FEXCEPTIONMSG" }, { "createDate", "FCREATEDATE" },
            { "bizTraceNo", "FBIZTRACENO" } };

    /**
     * Copied as raw values, only for dead-letter rows.
     */
    private static final String[][] DEAD_LETTER = { { "solution", "FSOLUTION" }, { "errorCode", "FERRORCODE" },
            { "errorType", "FERRORTYPE" }, { "exceptionStackMessage", "FEXCEPTIONSTACKMSG" } };

    /**
     * Dead-letter text columns that are wrapped in LocaleString, not copied raw.
     */
    private static final String[][] DEAD_LETTER_NAMES = { { "name", "FNAME" }, { "entraBillName", "FENTRABILLNAME" },
            { "subject", "FSUBJECT" }, { "elementName", "FELEMENTNAME" } };

    public FailedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_failedjob";
    }

    @Override
    public Class<? extends FailedJobEntity> getManagedEntityClass() {
        return FailedJobEntityImpl.class;
    }

    @Override
    public void createFailedJobByDeadLetterJob(Row row) {
        FailedJobEntity job = fromRow(row);
        DynamicObject obj = job.getDynamicObject();
        copy(row, obj, DEAD_LETTER);
        // Example: FNAME "Approve" sets name to new LocaleString("Approve"). A null column stays
        // null instead of becoming an empty locale string.
        for (String[] pair : DEAD_LETTER_NAMES) {
            String text = row.getString(pair[1]);
            obj.set(pair[0], text == null ? null : new LocaleString(text));
        }
        // Insert comes last, so the row is saved only after every column has been set.
        insert(job);
    }

    @Override
    public void createFailedJobByTimerJob(Row row) {
        // Timer rows get only the COMMON columns, source id and modify date. Dead-letter-only
        // fields stay unset.
        insert(fromRow(row));
    }

    /**
     * The shared first step for both sources. The returned job is not yet inserted.
     */
    private FailedJobEntity fromRow(Row row) {
        FailedJobEntity job = create();
        DynamicObject obj = job.getDynamicObject();
        copy(row, obj, COMMON);
        // FID is the id of the job in its source table, kept so the failed job points back to it.
        job.setSrcJobId(row.getLong("FID"));
        job.setModifyDate(new Date());
        return job;
    }

    /**
     * A column absent from the row fails at row.get rather than being skipped.
     */
    private static void copy(Row row, DynamicObject obj, String[][] pairs) {
        for (String[] pair : pairs) {
            obj.set(pair[0], row.get(pair[1]));
        }
    }
}
