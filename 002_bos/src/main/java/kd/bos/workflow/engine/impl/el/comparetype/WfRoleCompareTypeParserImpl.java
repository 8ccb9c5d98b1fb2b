/*
 * Decides whether one or more users all belong to the workflow role whose id is the right operand,
 * asking RoleEntityManager from the current command context. The left operand may be a Long, an id
 * String with or without commas, or a List of ids; other types give false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

/**
 * 属于工作流角色比较符解析
 */
public class WfRoleCompareTypeParserImpl implements CompareTypeParser{
	
	private static Log logger = LogFactory.getLog(WfRoleCompareTypeParserImpl.class);
	
	private static final String RIGHT   = "，right：";
	
	@Override
	public boolean parser(Object left, Object right, TypeConverter converter) {
		logger.info("属于工作流角色比较符解析开始：参数left：" + left + RIGHT + right);
		boolean result = false;
		RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
		
		if (left instanceof Long) {
			logger.info("属于工作流角色比较符解析开始：参数left[Long]：" + left + RIGHT + right);
			result = roleEntityManager.isUserBelongToRole(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)));
		} else {
			if (left instanceof String) {
				logger.info("属于工作流角色比较符解析开始：参数left[String]：" + left + RIGHT + right);
				String users = String.valueOf(left);
				// Each non-empty id is checked, and the loop breaks at the first user outside the
				// role. So "8,9" is true only when both users belong, and a string of only commas
				// stays false.
				if (users.contains(",")) {
					String[] allUser = users.split(",");
					for (String uid : allUser) {
						if (WfUtils.isNotEmpty(uid)) {
							result = roleEntityManager.isUserBelongToRole(Long.valueOf(uid),
									Long.valueOf(String.valueOf(right)));
							if (!result) {
								break;
							}
						}
					}
					
				} else {
					// Blank text gives false before any Long parsing.
					if (WfUtils.isEmpty(users)) {
						return false;
					}
					result = roleEntityManager.isUserBelongToRole(Long.valueOf(users), Long.valueOf(String.valueOf(right)));
				}
			} else {
				if (left instanceof List) {
					List<Object> r = (List<Object>) left;
					// Every element must belong under the same rule, and an empty list gives
					// false. Non-numeric ids or a non-numeric right throw NumberFormatException
					// from Long.valueOf.
					for (Object id : r) {
						logger.info("属于工作流角色比较符解析开始：参数left[List]：" + id + RIGHT + right);
						result = roleEntityManager.isUserBelongToRole(Long.valueOf(String.valueOf(id)),
								Long.valueOf(String.valueOf(right)));
						if (!result) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

}
