/*
 * Resolves a workflow role participant into user ids for one business record. getUsers reads the
 * org value from the record: from an entry field when the configured field starts with "ENTRY_",
 * otherwise from a header field. It then loads the wf_role record and, for each org id, finds the
 * role entries bound to that org, climbing to superior orgs when none match. Each matched entry
 * becomes users through doExtract, which uses the entry's enabled user, a superior lookup or an
 * alternate user. One shared instance is reached through getInstance, and its fields are constants
 * only, so calls share no state.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.exception.WFErrorCode;

public class RoleParticipantParser {
	private final String WF_ROLE = "wf_role";
	private final String WF_ROLE_ORGUNIT = "orgunit";
	private final String WF_ROLE_ROLEENTRY = "roleentry";
	private final String ROLEENTRY_USER = "user";
	private final String ROLEENTRY_ALTERNATETYPE = "alternatetype";
	private final String ALTERNATETYPE_ITEM_SUPERIOR = "superior";
	private final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON = "designatedPerson";
	private final String ROLEENTRY_ALTERNATEUSER = "alternateuser";
	private final String ROLEENTRY_ORG = "org";

	/** logger */
	protected static Log logger = LogFactory.getLog(RoleParticipantParser.class);
	
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static RoleParticipantParser uniqueInstance = new RoleParticipantParser();
	
	public static final String SUPERIOR = "superior";
	
	private RoleParticipantParser(){
		
	}
	
	protected static RoleParticipantParser getInstance()
    {
        return uniqueInstance;
    }
	
	
	/**
	 * A null pme gives an empty list, and so does a missing role or a role without an org unit. A
	 * blank business org field or role id throws, and every exception in the body, these two
	 * included, is rethrown as participantParseError carrying the original message. Users from
	 * every org and every matched entry are appended with no de-duplication, so an id can appear
	 * more than once.
	 */
	protected List<Long> getUsers(ParticipantModelEntity pme,String entityNumber,String businessKey){
		List<Long> userIds = new ArrayList<>();
		if(null==pme)
			return userIds;
		logger.info(String.format("RoleParticipantParser.getUsers [%s-%s-%s]", pme.getId(),entityNumber,businessKey));
		try {
			String businessOrg = pme.getBusinessOrgField();
			Long roleId = pme.getRoleId();
			if(WfUtils.isEmpty(businessOrg))
				throw new KDException(WFErrorCode.illegAlargumentException(),new Object[]{
						ResManager.loadKDString("该角色参与人 【单据组织】字段未设置","RoleParticipantParser_1", "bos-wf-engine", new Object[] { })});
			if(WfUtils.isEmpty(roleId))
				throw new KDException(WFErrorCode.illegAlargumentException(),new Object[]{
						ResManager.loadKDString("该角色参与人 【角色】未设置","RoleParticipantParser_2", "bos-wf-engine", new Object[] { })});
			
			DynamicObject role=null;
	        // A load failure is only logged, and role stays null, so it is handled like a missing
	        // role and an empty list is returned.
	        try {
	        	role = BusinessDataServiceHelper.loadSingle(roleId, WF_ROLE);
	        }catch(Exception e) {
	        	String msg = String.format(ResManager.loadKDString("工作流角色[%s]不存在,异常信息[%s]","RoleParticipantParser_6", "bos-wf-engine", new Object[] { }),roleId,e.getMessage());
	        	logger.info(msg);
	        }
	        if(role ==null)
	        	return userIds;
			DynamicObject rootOrg = (DynamicObject) role.get(WF_ROLE_ORGUNIT);
			if(rootOrg ==null)
				return userIds;
			logger.info(String.format("RoleParticipantParser.getUsers businessOrg[%s]", businessOrg));
			//如果为分录字段
			if (businessOrg.startsWith("ENTRY_")) {
				// For example, "ENTRY_org" becomes "org", the queried selector is "org id ", and
				// each returned row's id property is read as an org id.
				String newBusinessOrg = businessOrg.substring("ENTRY_".length());
				DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, newBusinessOrg + " id ", businessKey);
				if(null!=collection && collection.size()>0) {
					for(DynamicObject obj : collection) {
						Long orgId = (Long)obj.get("id");
						// The root org id is only checked for null inside getMatchedEntryRoles;
						// matching uses orgId alone.
						List<DynamicObject> matchedRoles = getMatchedEntryRoles((DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY), rootOrg.getLong("id"), orgId);
						if(matchedRoles==null ||matchedRoles.isEmpty())
							continue;
						for(DynamicObject matchedRole:matchedRoles) {
							userIds.addAll(doExtract(matchedRole));
						}
					}
				}
			} else {
				List<Object> orgIds = new ArrayList<Object>();
				// The header value may be a single Long or a List, for example from a multi-value
				// field; any other type leaves orgIds empty and no users are added.
				Object orgIdObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey, businessOrg);
				if(null!= orgIdObj) {
					if(orgIdObj instanceof Long) {
						Long person = (Long) orgIdObj;
						if (WfUtils.isNotEmpty(person)) {
							orgIds.add(person);
						}
					}else if(orgIdObj instanceof List) {
						orgIds.addAll((List)orgIdObj);
					}
					
				}
				logger.info(String.format("RoleParticipantParser.getUsers  orgIds[%s]", WfUtils.listToString(orgIds, ",")));
				if (WfUtils.isNotEmptyForCollection(orgIds)) {
					for(Object obj:orgIds) {
						// Non-Long list elements are skipped silently.
						if(obj instanceof Long) {
							Long orgId =(Long) obj;
							if(orgId!=null) {
								List<DynamicObject> matchedRoles = getMatchedEntryRoles((DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY), rootOrg.getLong("id"), orgId);
								if(matchedRoles==null ||matchedRoles.isEmpty())
									continue;
								for(DynamicObject matchedRole:matchedRoles) {
									List<Long> userId = doExtract(matchedRole);
									userIds.addAll(userId);
								}
							}
						}
						
					}
				}
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
		logger.info(String.format("RoleParticipantParser.getUsers  userIds[%s]", WfUtils.listToString(userIds, ",")));
		return userIds;
	}
	
	/**
	 * The branches are tried in order. An enabled entry user yields that user's id. If the user is
	 * not usable and the alternate type is "superior", the superior managers of that user are
	 * filled in, but only when a user is set. Otherwise the alternate user is tried. Because
	 * originalUserId is passed as null, only the designatedPerson type can add a user there.
	 */
	private List<Long> doExtract(DynamicObject roleentry) {
		List<Long> userIds = new ArrayList<Long>();
		String alternateType = roleentry.getString(ROLEENTRY_ALTERNATETYPE);
		DynamicObject user = (DynamicObject) roleentry.get(ROLEENTRY_USER);//人员
		// The primary key is cast to Long, so a user whose key is not a Long fails here, and the
		// failure surfaces as a participantParseError from getUsers.
		if(user != null && UserServiceHelper.isUserEnable(((Long) user.getPkValue()).longValue())) {
			Long uid = user.getLong("id");
			userIds.add(uid);
			
			DynamicObject userPosition = (DynamicObject) roleentry.get("userposition");
			//人员岗位属性
			if(userPosition != null) {
				ILocaleString position = (ILocaleString) userPosition.get("position");
				ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(uid,position,"role");
				// The entry's position is recorded for this user in the current command context,
				// tagged with the source "role".
				Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
			}
		} else if (SUPERIOR.equals(roleentry.get(ROLEENTRY_ALTERNATETYPE))) {
			if(user != null) {
				UserServiceHelper.getPerson(0L, ((Long)user.getPkValue()).longValue(), PersonQueryType.MANAGER_OF_SUPERIOR, userIds);
			}
		} else { //候补 与审批人不存在时，使用一个人作为候补
			DynamicObject alternateuser = (DynamicObject) roleentry.get(ROLEENTRY_ALTERNATEUSER);//候补
			if(alternateuser != null) {
				userIds.addAll(calculateAlternateUser(alternateType,null,Long.valueOf(alternateuser.getLong("id"))));
			}
		}
		return userIds;
	}
	
	/**
	 * A depth-first search up the org tree. If org 30 has no entries and its superiors are [20,
	 * 10], then 20 and all of 20's superiors are searched before 10, and the first non-empty
	 * result wins. The search ends with an empty list when no ancestor matches.
	 */
	private List<DynamicObject> getMatchedEntryRoles(DynamicObjectCollection entryRoles, Long rootOrg, Long org) {
		if (entryRoles == null || rootOrg == null || org == null) {
			return new ArrayList<DynamicObject>();
		}
		logger.info(String.format("RoleParticipantParser.getMatchedEntryRoles params [%s]", org));
		List<DynamicObject> target = match(entryRoles,org);
		if(!target.isEmpty()) {
			return target;
		} else {
			//如果在自身组织中没有找到匹配角色，到上级组织中去寻找
			List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(org);
			for(Long newOrg:superiorOrgs) {
				target = getMatchedEntryRoles(entryRoles, rootOrg, newOrg);
				if (!target.isEmpty()) {
					break;
				}
			}
			return target;
		}
	}
	
	
	/**
	 * Returns every entry whose org id equals orgId, not just the first one. Entries without an
	 * org are skipped.
	 */
	private List<DynamicObject> match(DynamicObjectCollection roleentrys,Long orgId){
		List<DynamicObject> resultRoles = new ArrayList<DynamicObject>();
		if(roleentrys==null ||orgId==null) {
			return resultRoles;
		}
		for (DynamicObject role : roleentrys) {
            Object obj = role.get(ROLEENTRY_ORG);
            if (obj != null) {
                DynamicObject org = (DynamicObject) obj;
                if (orgId.equals(org.getLong("id"))) {
                	resultRoles.add(role);
                }
            }
        }
        return resultRoles;
	}
	
	/**
	 * A blank type gives an empty list. "superior" needs originalUserId and returns the users
	 * found by getUsersBySuperior, or nothing if that call returns null. "designatedPerson"
	 * returns the given id. Any other type returns an empty list.
	 */
	private List<Long> calculateAlternateUser(String alternatetype, Long originalUserId, Long designatedPerson){
        List<Long> userIds = new ArrayList<>();
        if(WfUtils.isEmpty(alternatetype)){
            return userIds;
        }
        if(ALTERNATETYPE_ITEM_SUPERIOR.equals(alternatetype) && originalUserId != null){ // 原处理人的上级
            List<Long> superiors = UserServiceHelper.getUsersBySuperior(originalUserId);
             if(superiors != null){
                 userIds.addAll(superiors);
             }
        }else if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternatetype) && designatedPerson != null){ // 指定人员
            userIds.add(designatedPerson);
        }
        return userIds;
    }
}
