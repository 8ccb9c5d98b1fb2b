/*
 * Limits workflow data to the user's organization when the configuration turns on filtering by
 * org, and the system admin user id is exempt. List queries gain an equality filter on the first
 * org field the entity has. Operation checks ask whether the user belongs to the org.
 */
package kd.bos.workflow.engine;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 流程管理员的数据范围：按配置中心“按组织过滤数据”时，非系统管理员只能看到、操作其所属组织的流程数据。
 */
public class WfAdminUtil {

	private static final String[] ORG_FIELDS = { "orgUnit", "orgunit", "orgunitid", "org" };

	private WfAdminUtil() {
	}

	private static long currentUserId() {
		// Throws NumberFormatException if the context user id is not numeric.
		return Long.parseLong(RequestContext.get().getUserId());
	}

	private static boolean isAdmin(long userId) {
		return userId == WfConstanst.ADMIN;
	}

	/** 当前用户的数据是否需要按组织过滤 */
	public static boolean needFilterData() {
		return WfConfigurationUtil.isFilterDataByOrg() && !isAdmin(currentUserId());
	}

	/** 需要按组织过滤时，列表只显示当前用户主组织的数据 */
	public static void addWfOrgFilter(SetFilterEvent e, String entityNumber) {
		if (!needFilterData()) {
			return;
		}
		String orgField = getOrgField(entityNumber);
		// When the entity is unknown or has no matching field, nothing is added and the list stays
		// unfiltered.
		if (orgField != null) {
			e.getQFilters().add(new QFilter(orgField, "=", UserServiceHelper.getUserMainOrgId(currentUserId())));
		}
	}

	private static String getOrgField(String entityNumber) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		if (type == null) {
			return null;
		}
		// Order matters: the first property the entity has wins, so an entity with both orgunit
		// and org filters on orgunit.
		for (String field : ORG_FIELDS) {
			if (type.findProperty(field) != null) {
				return field;
			}
		}
		return null;
	}

	/** 按组织过滤时，非系统管理员的维护按钮不可用 */
	public static boolean controlBtnByAdmin(long userId) {
		return WfConfigurationUtil.isFilterDataByOrg() && !isAdmin(userId);
	}

	/** 用户能否操作该组织的数据 */
	public static boolean canDoOperation(long userId, Long orgId) {
		// A null or zero org id counts as unrestricted and allows the operation.
		if (isAdmin(userId) || !WfConfigurationUtil.isFilterDataByOrg() || orgId == null || orgId.longValue() == 0L) {
			return true;
		}
		return UserServiceHelper.isUserBelongTo(userId, orgId);
	}
}
