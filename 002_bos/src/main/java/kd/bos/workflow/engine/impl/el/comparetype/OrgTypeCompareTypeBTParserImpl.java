/*
 * Decides whether one or more organizations all belong to the organization type whose id is the
 * right operand, asking OrgTypeEntityManager from the current command context. The left operand
 * may be a Long, a single id String, a comma-separated id String or a List of ids; any other type
 * gives false.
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
 * 组织属于组织类型比较符解析
 */
public class OrgTypeCompareTypeBTParserImpl implements CompareTypeParser{
	
	private static Log logger = LogFactory.getLog(OrgTypeCompareTypeBTParserImpl.class);
	
	private static final String RIGHT   = "，right：";

	@Override
	public boolean parser(Object left, Object right, TypeConverter converter) {
		logger.info("组织属于组织类型比较符解析开始：参数left：" + left + RIGHT + right);
		boolean result = false;
		// This fixed view type is passed to every membership check.
		String orgViewType = "01";
		OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();
		if (left instanceof Long) {
			logger.info("组织属于组织类型比较符解析开始：参数left[Long]：" + left + RIGHT + right);
			result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)),
					orgViewType);
		} else {
			if (left instanceof String) {
				logger.info("组织属于组织类型比较符解析开始：参数left[String]：" + left + RIGHT + right);
				String orgs = String.valueOf(left);
				// Every non-empty id must pass, and the loop stops at the first failure. For
				// example, "5,,7" checks 5 and 7, while a string of only commas leaves the result
				// false.
				if (orgs.contains(",")) {
					String[] allOrg = orgs.split(",");
					for (String oid : allOrg) {
						if (WfUtils.isNotEmpty(oid)) {
							result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(oid)),
									Long.valueOf(String.valueOf(right)), orgViewType);
							if (!result) {
								break;
							}
						}
					}
				} else {
					// An empty string gives false before any Long parsing.
					if (WfUtils.isEmpty(orgs)) {
						return Boolean.FALSE;
					}
					result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(orgs), Long.valueOf(String.valueOf(right)),
							orgViewType);
				}
			} else {
				if (left instanceof List) {
					List<Object> r = (List<Object>) left;
					// Each element must pass under the same rule, and an empty list gives false.
					// Ids and right go through String.valueOf and then Long.valueOf, so
					// non-numeric values throw NumberFormatException.
					for (Object id : r) {
						logger.info("组织属于组织类型比较符解析开始：参数left[List]：" + id + RIGHT + right);
						result = orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(id)),
								Long.valueOf(String.valueOf(right)), orgViewType);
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
