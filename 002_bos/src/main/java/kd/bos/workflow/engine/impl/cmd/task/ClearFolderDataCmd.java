/*
 * Deletes every rule–task relation row whose ruleid equals folderId parsed as a long; nothing
 * happens when folderId fails WfUtils.isNotEmpty, and a non-numeric id throws
 * NumberFormatException from Long.parseLong.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ClearFolderDataCmd implements Command<Void> {

    private String folderId;

    public ClearFolderDataCmd(String folderId){
        this.folderId = folderId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if(WfUtils.isNotEmpty(folderId)){
            QFilter filter = new QFilter("ruleid", "=",Long.parseLong(folderId));
            commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{filter});
        }
        return null;
    }
}
