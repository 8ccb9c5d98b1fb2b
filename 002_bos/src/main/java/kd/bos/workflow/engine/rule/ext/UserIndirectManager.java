/*
 * Supplies UserManagerImpl with a user's indirect superiors. getManager asks
 * UserServiceHelper.getPerson for MANAGER_OF_INDIRECT_SUPERIOR with 0 as the org id, logs the
 * helper's returned string together with the collected ids, and returns the list.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**间接上级*/
public class UserIndirectManager extends UserManagerImpl{
	
	@Override
	protected List<Long> getManager(Long id) {
		List<Long> userIds = new ArrayList<>();
		String resultForHelper = UserServiceHelper.getPerson(0L, id.longValue(), PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, userIds);
		log.info(String.format("user indirect manager resultForHelper[%s]:userId[%s],ret[%s]", resultForHelper, id, WfUtils.listToString(userIds, ",")));
		return userIds;
	}

}
