/*
 * Inserts one base-data reference record for a process definition and scheme, adding the
 * definition's key as procnum. The command is Serializable and holds only the values it forwards
 * to the base-data reference manager.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 记录基础资料引用
 * 
 *
 */
public class RecordBaseDataRefCmd implements Command<Void>, Serializable {
	private static final long serialVersionUID = -5498867147636781947L;
	private Long procDefId;
	private Long schemeId;
	private String type;
	private Long value;
	private String acticityId;
	private String property;

	public RecordBaseDataRefCmd(Long procDefId, Long schemeId, String type, Long value, String acticityId,
			String property) {
		this.procDefId = procDefId;
		this.schemeId = schemeId;
		this.type = type;
		this.value = value;
		this.acticityId = acticityId;
		this.property = property;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// Only the "key" field is loaded. If no definition is found, procnum stays null and the
		// record is still inserted.
		ProcessDefinitionEntity procEntity = commandContext.getProcessDefinitionEntityManager()
				.findById(procDefId, "key");
		String procnum = null;
		if (procEntity != null) 
		{
			procnum = procEntity.getKey();
		}
		commandContext.getBaseDataRefRecordManager().insertBaseDataRefRecord(procDefId, schemeId, type, value,
				acticityId, property, procnum);
		return null;
	}

}
