/*
 * Finds the historic activities of one bill by querying the activity manager with the bill's
 * business key and entity number, sorted by creation date.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;

/**
 * The activities the processes of a bill passed, oldest first.
 */
public class GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd
        implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private String businessKey;
    private String entityNumber;

    public GetHistoricActivityInstanceByBusinessKeyAndEntityNumberCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        // Both conditions must match, so a business key reused by another entity type does not
        // bring in that type's activities.
        QFilter[] filters = new QFilter[] { new QFilter("businessKey", "=", businessKey),
                new QFilter("entityNumber", "=", entityNumber) };
        HistoricActivityInstanceEntityManager manager = commandContext.getHistoricActivityInstanceEntityManager();
        // "createDate" with no direction sorts ascending, so the oldest activity comes first; all
        // of the manager's select fields are loaded.
        return manager.findByQueryFilters(filters, manager.getSelectFields(), "createDate");
    }
}
