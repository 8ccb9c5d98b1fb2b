/*
 * For each given process definition id, finds the default configuration scheme and runs
 * UpdateProcessInstanceSchemeId inline with this same CommandContext, passing the definition id
 * and the scheme's id. When a definition has no default scheme, a WFEngineException stops the
 * loop, and definitions handled earlier in the loop have already been processed in this context.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.exception.WFEngineException;

public class FixProcInstSchemeIdByProcDefIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 170993115995200773L;
    private Set<Long> procDefIds;

    public FixProcInstSchemeIdByProcDefIdCmd(Set<Long> procDefIds) {
        this.procDefIds = procDefIds;
    }
    
    @Override
    public Void execute(CommandContext commandContext) {
        // The Set fixes no order, so which definition fails first is not defined when several lack
        // a scheme.
        for(Long procDefId : procDefIds) {
            DynamicConfigSchemeEntity defScheme = commandContext.getDynamicConfigSchemeEntityManager().getDefaultSchemeByProcDefId(procDefId);
            if(defScheme != null) {
                new UpdateProcessInstanceSchemeId(procDefId, defScheme.getId()).execute(commandContext);
            } else {
                throw new WFEngineException(String.format(ResManager.loadKDString("没有找到流程定义 %s 对应的配置方案！", "FixProcInstSchemeIdByProcDefIdCmd_1", "bos-wf-engine"), procDefId));
            }
        }
        return null;
    }
    
}
