/*
 * Manages "wf_orgtype" records and answers membership questions about them. Both checks load the
 * org type by id and return FALSE when it is absent or disabled. An org belongs if an entry names
 * it directly, or, for an entry marked to include subordinates, if OrgViewServiceHelper reports it
 * under that entry's org in the given view. A user belongs if UserServiceHelper reports membership
 * in any entry's org.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class OrgTypeEntityManagerImpl extends AbstractEntityManager<OrgTypeEntity> implements
		OrgTypeEntityManager {

	public OrgTypeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends OrgTypeEntity> getManagedEntityClass() {
		return OrgTypeEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Yields "id,number,name,description,orgid,orgnumber,orgname,includesubordinate,status",
		// mixing header and entry columns.
		return "id,"+ManagementConstants.NUMBER+","+ManagementConstants.NAME+","+ManagementConstants.DESCRIPTION
				+",orgid,orgnumber,orgname"
				+",includesubordinate,"+ManagementConstants.STATUS;
	}
	
	 @Override
	public String getEntityName() {
	 return "wf_orgtype";
	}

	@Override
	public boolean isOrgBelongToOrgType(Long orgId, Long orgTypeId, String orgViewType) {
		OrgTypeEntity orgTypeEntity = this.findById(orgTypeId);
		return this.isOrgBelongToOrgType(orgId, orgTypeEntity, orgViewType);
	}

	private Boolean isOrgBelongToOrgType(Long orgId, OrgTypeEntity orgTypeEntity, String orgViewType) {
		if(orgTypeEntity == null || orgTypeEntity.isEnable() == false) return Boolean.FALSE;
		
		List<OrgTypeEntryEntity> col = orgTypeEntity.getOrgTypeEntryEntities();
		for(OrgTypeEntryEntity obj : col){
			Long id = obj.getOrgid();
			// Entries with an empty org id are skipped; the first match ends the loop, so entry
			// order changes only how many service calls are made.
			if(WfUtils.isNotEmpty(id)){
				if(id.equals(orgId)){
					return Boolean.TRUE;
				}else{
					// Example: an entry with org 10 and includesubordinate true, and an orgId of
					// 15 that lies under 10 in orgViewType, gives TRUE; with the flag false, the
					// loop moves on to the next entry.
					if(obj.isIncludesubordinate() && OrgViewServiceHelper.isSubOrg(orgViewType, orgId, id)){
						return Boolean.TRUE;
					}
				}
			}
		}
		
		return Boolean.FALSE;
	}

	@Override
	public Boolean isUserBelongToOrgType(Long userId, Long orgTypeId) {
		OrgTypeEntity orgTypeEntity = this.findById(orgTypeId);
		if(orgTypeEntity != null && orgTypeEntity.isEnable() == true){
			List<OrgTypeEntryEntity> col = orgTypeEntity.getOrgTypeEntryEntities();
			for(OrgTypeEntryEntity obj : col){
				Long id = obj.getOrgid();
				// Only each entry's org id is used here, and the include-subordinate flag plays no
				// part.
				if(UserServiceHelper.isUserBelongTo(userId, id)){
					return Boolean.TRUE;
				}
			}
		}

		return Boolean.FALSE;
	}
}
