/*
 * Helpers that resolve organization and workflow-role ids for condition parsing.
 * getBSOrgIdsByOrgId finds an organization's node in the default view of a given tree type in
 * bos_org_structure. It returns the org ids of that node and each ancestor, using the
 * "!"-separated long number and getSubValue to build each ancestor's long number. getWfRoleIdByUid
 * lists the workflow roles that have the user in an entry.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

public class OrgRelationUtil{
	
	public static Set<String> getBSOrgIdsByOrgId(Long orgId, String orgFunction){
		Set<String> orgIds = new HashSet<>();
		String selectFields = "id, org.id orgId, longnumber";
		QFilter viewFilter = new QFilter("view.treetype", "=", orgFunction);
		QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", "1");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[]{viewFilter,isDefaultViewFilter,orgFilter};
		DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org_structure",selectFields,filters);
		// The method proceeds only when exactly one node matches. No match, or several matches,
		// gives an empty set.
		if(orgCollection != null && orgCollection.size() == 1){
			String longnumber = orgCollection.get(0).getString("longnumber");
			List<String> inVal = new ArrayList<String>();
			if(WfUtils.isEmpty(longnumber))
				return orgIds;
			else if(longnumber.contains("!")){
				// Prefixes are built from longest to shortest: "A!B!C" yields "A!B!C", "A!B" and
				// "A". A single in-query then resolves these to the node and its ancestors in the
				// same view and tree type.
				String[] numArr = longnumber.split("!");
				for(int i = numArr.length - 1; i>=0; i--){
					inVal.add(getSubValue(i, numArr));
				}
			}else
				inVal.add(longnumber);
			QFilter inFilter = new QFilter("longnumber", "in", inVal);
			filters = new QFilter[]{viewFilter,isDefaultViewFilter,inFilter};
			DynamicObjectCollection orgIdCollection = QueryServiceHelper.query("bos_org_structure",selectFields,filters);
			Iterator<DynamicObject> iter = orgIdCollection.iterator();
			while(iter.hasNext()){
				DynamicObject obj = iter.next();
				// Ids are stored as strings, and the set keeps each one once.
				orgIds.add(obj.get("orgId")+"");
			}
		}
		return orgIds;
	}

	/**用"!"拼接numArr的前i+1段，得到对应上级的长编码*/
	private static String getSubValue(int i, String[] numArr) {
		// For example, i = 1 with [A, B, C] builds "A!B!", which is trimmed to "A!B".
		StringBuilder sb = new StringBuilder();
		String s = "";
		for(int j = 0; j<=i; j++){
			sb.append(numArr[j]).append('!');
		}
		if(String.valueOf(sb).endsWith("!")){
			s = sb.substring(0, sb.length()-1);
		}
		return s;
	}
	
	/**
	 * Reads the role manager from the current command context and finds roles whose roleentry.user
	 * equals uid. Their ids are joined with commas, and no role gives null.
	 */
	public static String getWfRoleIdByUid(Long uid){
		String roleIds = null;
		RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
		QFilter uidFilter = new QFilter("roleentry.user", "=", uid);
		List<RoleEntity> roles = roleEntityManager.findByQueryFilters(new QFilter[]{uidFilter});
		StringBuilder rolesSB = new StringBuilder();
		if(roles != null && !roles.isEmpty()){
			for(RoleEntity r : roles){
				if(WfUtils.isNotEmpty(r.getId()))
					rolesSB.append(',').append(r.getId());
			}
		}
		if(rolesSB.length() > 1){
			roleIds = rolesSB.substring(1);
		}
		return roleIds;
	}
}
