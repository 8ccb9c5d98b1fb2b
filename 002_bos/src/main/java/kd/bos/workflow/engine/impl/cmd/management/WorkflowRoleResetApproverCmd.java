/*
 * Replaces one user with another in workflow role entries, either in the selected roles or in all
 * roles. Each loaded role's entries are scanned, and an entry whose user matches the original
 * approver is set to the new approver. For each replaced entry a multilingual change log is
 * written via InsertBaseChangeLogsCmd. Every loaded role is then saved through the role manager,
 * and "OK" is returned.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

public class WorkflowRoleResetApproverCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 7881045554385891883L;
	private DynamicObject originalApprover;
	private DynamicObject approver;
	private List<Long> rowIds;
	private Boolean isSelectedRows;
	
	public WorkflowRoleResetApproverCmd(DynamicObject originalApprover,DynamicObject approver,List<Long> rowIds
			,Boolean isSelectedRows){
		this.originalApprover = originalApprover;
		this.approver = approver;
		this.rowIds = rowIds;
		this.isSelectedRows = isSelectedRows;
	}
	
	@Override
	public String execute(CommandContext context) {
		RoleEntityManager roleEntityManager = context.getRoleEntityManager();
		String fields = roleEntityManager.getSelectFields();
		List<RoleEntity> roleEntities = null;
		// isSelectedRows is a Boolean unboxed here. When true, roles are filtered by "id in
		// rowIds"; otherwise a null filter loads every role.
		if(isSelectedRows){
			QFilter[] qFilters = new QFilter[]{new QFilter("id","in",rowIds)};
			roleEntities = roleEntityManager.findByQueryFilters(qFilters, fields, null);
		}else{
			roleEntities =  roleEntityManager.findByQueryFilters(null, fields, null);
		}
		
		for(RoleEntity roleEntity :roleEntities){
			DynamicObjectCollection entryEntities = roleEntity.getRoleEntry();
			for(DynamicObject entryEntity:entryEntities){
				DynamicObject roleEntryUser = (DynamicObject) entryEntity.get("user");
				if(roleEntryUser != null){
					Long userId = (Long)roleEntryUser.getPkValue();
					// The match compares primary keys as Long values; entries with no user are
					// skipped.
					if(userId.equals((Long)originalApprover.getPkValue())){
						entryEntity.set("user",approver);
						// The entry is flagged dirty so that the role update treats the user field
						// as changed.
						entryEntity.getDataEntityState().setDirty(true);
						
						Long baseFormId = roleEntity.getId();
						ILocaleString title = WfUtils.getPromptWordLocaleString("修改工作流角色：", "WorkflowRoleResetApproverCmd_0", "bos-wf-engine");
						
						// The title becomes the localized prefix plus "Name(Number)", for example
						// "修改工作流角色：" followed by "Role(R01)".
						ILocaleString replayLocalStr = mulitLangAppendString(title, String.format("%s(%s)", roleEntity.getName(),roleEntity.getNumber()));
						ILocaleString detail = WfUtils.getPromptWordLocaleString("重新设置审批人 ", "WorkflowRoleResetApproverCmd_1", "bos-wf-engine");
						// The detail is assembled per language as prefix, old user name, the
						// localized " 为 " and then the new user name.
						detail = mulitLangAppendString(detail, roleEntryUser.getString("name"));
						detail = mulitLangAppend(detail,WfUtils.getPromptWordLocaleString(" 为 ", "WorkflowRoleResetApproverCmd_2", "bos-wf-engine"));
						detail = mulitLangAppendString(detail, approver.getString("name"));
						InsertBaseChangeLogsCmd cmd = new InsertBaseChangeLogsCmd(baseFormId, "role", "modify", replayLocalStr, detail,RequestContext.get().getUserId());
						cmd.execute(context);
					}
				}
			}
			// Every loaded role is written back, including roles where no entry matched.
			roleEntity.setRoleEntry(entryEntities);
			context.getRoleEntityManager().update(roleEntity);
		}
		return "OK";
	}
	
	/**
	 * Appends the same plain string to each supported language's item and returns the same object
	 * it changed; for example, "abc" becomes "abcX" when appending "X".
	 */
	private ILocaleString mulitLangAppendString(ILocaleString lString,String string){
		for(Lang lang : WfUtils.getSupportLangs()){
			lString.setItem(lang.toString(), lString.getItem(lang.toString())+string);
		}
		return lString;
	}
	
	/**
	 * Appends lString2 to lString1 per supported language. At the first language where lString1 is
	 * empty, it returns lString2 as a whole, dropping what was appended to lString1 for earlier
	 * languages.
	 */
	private ILocaleString mulitLangAppend(ILocaleString lString1,ILocaleString lString2){
		for(Lang lang : WfUtils.getSupportLangs()){
			if(WfUtils.isEmpty(lString1.getItem(lang.toString()))){
				return lString2;
			}
			lString1.setItem(lang.toString(),lString1.getItem(lang.toString())+lString2.getItem(lang.toString()));
		}
		return lString1;
	}

}
