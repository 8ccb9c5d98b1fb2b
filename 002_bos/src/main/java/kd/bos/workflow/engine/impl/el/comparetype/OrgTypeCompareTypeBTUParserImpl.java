/*
 * Decides whether one or more users all belong to the organization type whose id is the right
 * operand, using OrgTypeEntityManager.isUserBelongToOrgType from the current command context. The
 * left operand may be a Long, a plain or comma-separated id String, or a List of ids; anything
 * else gives false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;

/**
 * 人员属于组织类型比较符解析
 */
public class OrgTypeCompareTypeBTUParserImpl implements CompareTypeParser{
	
	private static Log logger = LogFactory.getLog(OrgTypeCompareTypeBTUParserImpl.class);
	
	private static final String RIGHT   = "，right：";

	@Override
	public boolean parser(Object left, Object right, TypeConverter converter) {
		logger.info("人员属于组织类型比较符解析开始：参数left：" + left + RIGHT + right);
		Boolean result = Boolean.FALSE;
		OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();
		// Right is parsed as a Long on every check, so a non-numeric right operand throws
		// NumberFormatException at the first check.
		if (left instanceof Long) {
			logger.info("人员属于组织类型比较符解析开始：参数left[Long]：" + left + RIGHT + right);
			result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)));
		} else {
			if (left instanceof String) {
				logger.info("人员属于组织类型比较符解析开始：参数left[String]：" + left + RIGHT + right);
				String users = String.valueOf(left);
				// Every non-empty user id must belong, and the first false stops the loop. Blank
				// entries, such as the gap in "3,,4", are skipped.
				if (users.contains(",")) {
					String[] allUser = users.split(",");
					for (String uid : allUser) {
						if (WfUtils.isNotEmpty(uid)) {
							result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(uid)),
									Long.valueOf(String.valueOf(right)));
							if (!result) {
								break;
							}
						}
					}
				} else {
					// Empty text gives false without calling the manager.
					if (WfUtils.isEmpty(users)) {
						return false;
					}
					result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(users),
							Long.valueOf(String.valueOf(right)));
				}
			} else {
				if (left instanceof List) {
					List<Object> r = (List<Object>) left;
					// Each element is turned into a string and then parsed, so "12" and 12L both
					// work; an empty list leaves the result false.
					for (Object id : r) {
						logger.info("人员属于组织类型比较符解析开始：参数left[List]：" + id + RIGHT + right);
						result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(id)),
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
