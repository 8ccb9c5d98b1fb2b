/*
 * Deletes dead-letter job records by primary key once the command context has closed. The other
 * close callbacks only write a log line. The keys are given at construction and used as they are.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public class DeleteMovedDeadLetterJobListener implements CommandContextCloseListener {
    private static Log logger = LogFactory.getLog(DeleteMovedDeadLetterJobListener.class);

    private Object[] pks;

    public DeleteMovedDeadLetterJobListener(Object[] pks) {
        this.pks = pks;
    }

    @Override
    public void closing(CommandContext commandContext) {
        logger.info("enter closing");
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
        logger.info("enter afterSessionsFlush");
    }

    /**
     * Deletion happens only in closed, not in closeFailure. A context that fails to close leaves
     * the records in place.
     */
    @Override
    public void closed(CommandContext commandContext) {
        // The wf_deadletterjob entity type tells the delete service which records the keys refer
        // to.
        MainEntityType type = EntityMetadataCache.getDataEntityType("wf_deadletterjob");
        DeleteServiceHelper.delete(type, pks);
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
        logger.info("enter closeFailure");
    }
}
