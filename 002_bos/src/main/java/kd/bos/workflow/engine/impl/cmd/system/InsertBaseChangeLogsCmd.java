package kd.bos.workflow.engine.impl.cmd.system;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Writes one record of the workflow base data change log (wf_basechangelogs, listed by
 * "业务数据修改日志"): which base data (baseFormId, of a type such as "role", "admin",
 * "taskrule") was changed how ("insert", "modify", "delete"), a title and a detail text, and who
 * changed it when. Returns the id of the new record.
 */
public class InsertBaseChangeLogsCmd implements Command<Long>, Serializable {

    /**
     * All fields are final, so a command holds one log record.
     */
    private static final long serialVersionUID = 1L;

    public static final String ENTITYNUMBER = "wf_basechangelogs";

    private final Long baseFormId;
    private final String type;
    private final String operation;
    private final ILocaleString title;
    private final ILocaleString detail;
    private final String modifier;

    public InsertBaseChangeLogsCmd(Long baseFormId, String type, String operation, ILocaleString title, ILocaleString detail,
            String modifier) {
        this.baseFormId = baseFormId;
        this.type = type;
        this.operation = operation;
        this.title = title;
        this.detail = detail;
        this.modifier = modifier;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITYNUMBER);
        log.set("baseformid", baseFormId);
        log.set("type", type);
        log.set("operation", operation);
        log.set("title", title);
        log.set("detail", detail);
        // The modifier is a user id as text; when it is empty, no modifier is set. Non-numeric
        // text throws NumberFormatException and nothing is saved.
        if (WfUtils.isNotEmpty(modifier)) {
            log.set("modifier", Long.valueOf(modifier));
        }
        // The time of writing, from this server's clock, not a value passed in.
        log.set("modifydate", new Date());
        Object[] ids = SaveServiceHelper.save(new DynamicObject[] { log });
        // Null when the save returns no id or an id that is not a Long.
        return ids != null && ids.length > 0 && ids[0] instanceof Long ? (Long) ids[0] : null;
    }
}
