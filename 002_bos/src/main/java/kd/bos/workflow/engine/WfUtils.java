/*
 * Static helpers shared by the workflow engine: emptiness checks, id and text conversions, locale
 * strings filled for every supported language, and lookups of users, entities, bill types and
 * operations through the platform query services. It also covers request-context save and restore,
 * vote-ratio arithmetic for multi-instance approval, batched SQL on the workflow route, and
 * license and system-property checks. The class keeps no instance state. The only shared state it
 * touches is the thread's RequestContext, which restoreRequestContext replaces and getCurrentUser
 * and addLog read. dumpRequestContext writes the same keys that restoreRequestContext reads back
 * from the _requestContext_ object, so the two must change together.
 */
package kd.bos.workflow.engine;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatTypes;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.User;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 工作流通用工具：空值判断、类型转换、多语言文本、用户与单据查询、请求上下文的保存与恢复、许可检查等。
 */
public class WfUtils {

	private static final Log logger = LogFactory.getLog(WfUtils.class);

	/** 流程服务的许可分组 */
	private static final String LICENSE_GROUP_WORKFLOW = "CP_WORKFLOW";

	private static final String USER_ENTITY = "bos_user";
	private static final String FORMMETA_ENTITY = "bos_formmeta";
	/**
	 * Key of the nested JSON object in a job configuration from which restoreRequestContext reads
	 * the saved context values.
	 */
	private static final String REQUEST_CONTEXT = "_requestContext_";

	/**
	 * Only static methods are offered, so no instance is ever created.
	 */
	private WfUtils() {
	}

	// ---- empty checks -------------------------------------------------------------------------

	/**
	 * 是否为空：null、空白字符串、0 的 Long 主键、空集合、空 Map、空数组。
	 */
	public static boolean isEmpty(Object obj) {
		// Checks run in type order. Only a Long zero counts as empty: an Integer 0 or a BigDecimal
		// zero falls through to false. A primitive array such as int[] is not an Object[], so it
		// also returns false.
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			// Whitespace-only text such as "  " counts as empty.
			return obj.toString().trim().isEmpty();
		}
		if (obj instanceof Long) {
			return ((Long) obj).longValue() == 0L;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/** 为 null 或其文本为空白 */
	public static boolean isEmptyString(Object obj) {
		// Any object is first turned to text, so a Long 0 gives "0" and is not empty here, unlike
		// in isEmpty.
		return obj == null || obj.toString().trim().isEmpty();
	}

	public static boolean isNotEmptyString(Object obj) {
		return !isEmptyString(obj);
	}

	public static boolean isNullObject(Object obj) {
		return obj == null;
	}

	public static boolean isEmptyForCollection(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmptyForCollection(Collection<?> collection) {
		return !isEmptyForCollection(collection);
	}

	public static boolean isEmptyForMap(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmptyForMap(Map<?, ?> map) {
		return !isEmptyForMap(map);
	}

	public static boolean isEmptyForArrays(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isNotEmptyForArrays(Object[] array) {
		return !isEmptyForArrays(array);
	}

	public static void requireNonNull(Object obj) {
		if (obj == null) {
			// Null is reported as a WFException with the illegal-argument code, not a
			// NullPointerException.
			throw new WFException(WFErrorCode.illegAlargumentException(), "null");
		}
	}

	// ---- conversions --------------------------------------------------------------------------

	/** 主键规整为 Long：null、空串、0 得 null。 */
	public static Long normalizeId(Object id) {
		// Null, blank text, the text "null" in any case, and zero all give null. For example, " 42
		// " gives 42L, a Double 3.9 gives 3L through longValue, and "abc" throws
		// NumberFormatException.
		if (id == null) {
			return null;
		}
		Long value;
		if (id instanceof Number) {
			value = ((Number) id).longValue();
		} else {
			String text = id.toString().trim();
			if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
				return null;
			}
			value = Long.valueOf(text);
		}
		// Zero is checked after conversion, so a Double 0.4 truncates to 0 and also yields null.
		return value.longValue() == 0L ? null : value;
	}

	/** 对象转 Long，空值得 null */
	public static Long getLongValueFromObj(Object obj) {
		// Unlike normalizeId, zero comes back as 0L, and the text "null" reaches Long.valueOf and
		// throws NumberFormatException.
		if (isEmptyString(obj)) {
			return null;
		}
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		return Long.valueOf(obj.toString().trim());
	}

	/**
	 * A null list gives "" and null items are written as "null". The separator is added only once
	 * the builder holds text, so ["", "a"] joined by "," gives "a".
	 */
	public static String listToString(Collection<?> list, String separator) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(item);
		}
		return sb.toString();
	}

	/** 按分隔符拆分为 Long 列表，空项跳过 */
	public static List<Long> stringToCollection(String str, String separator) {
		List<Long> ret = new ArrayList<>();
		if (isEmptyString(str)) {
			return ret;
		}
		// Pattern.quote makes the separator literal, so "|" or "." split as written. "1,,2, "
		// split on "," gives [1, 2], and a non-numeric item throws NumberFormatException.
		for (String item : str.split(java.util.regex.Pattern.quote(separator))) {
			if (!item.trim().isEmpty()) {
				ret.add(Long.valueOf(item.trim()));
			}
		}
		return ret;
	}

	public static boolean inArray(Object[] array, Object value) {
		if (array == null) {
			return false;
		}
		for (Object item : array) {
			// Null-safe comparison: a null element matches only a null value, and other elements
			// use equals.
			if (item == null ? value == null : item.equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** 截取不超过 max 个字符 */
	public static String subStringForMax(String str, int max) {
		// Strings already within max come back as the same instance. A negative max reaches
		// substring and throws, so max must be zero or more.
		if (str == null || str.length() <= max) {
			return str;
		}
		return str.substring(0, max);
	}

	/** 以分隔符把 str 与各参数连接 */
	public static String strAppend(String str, String separator, Object... args) {
		// A null str starts empty. Arguments are separated only once text exists: "a" with "-" and
		// args 1, 2 gives "a-1-2", while a null str gives "1-2".
		StringBuilder sb = new StringBuilder(str == null ? "" : str);
		if (args != null) {
			for (Object arg : args) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(arg);
			}
		}
		return sb.toString();
	}

	/** 取出并移除 Map 中的值 */
	public static Object pop(Map<String, ?> map, String key) {
		// The entry is removed from the caller's map, so a second pop of the same key returns
		// null.
		return map == null ? null : map.remove(key);
	}

	public static boolean isJSONFormat(Object obj) {
		if (obj == null) {
			return false;
		}
		String text = obj.toString().trim();
		// A cheap bracket test runs first, so plain text never reaches the parser. Text must both
		// start and end with matching braces or brackets.
		if (!(text.startsWith("{") && text.endsWith("}")) && !(text.startsWith("[") && text.endsWith("]"))) {
			return false;
		}
		try {
			// Only a full fastjson parse confirms the format; any runtime parse error turns into
			// false.
			JSON.parse(text);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static Date now() {
		return new Date();
	}

	public static String getExceptionStacktrace(Throwable e) {
		if (e == null) {
			return "";
		}
		// The whole trace, including any cause chain that printStackTrace writes, is captured as
		// text.
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** 以当前用户时区格式化时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String parseToUserZoneDateString(Date date) {
		if (date == null) {
			return "";
		}
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. Only the
		// time zone is taken from the user's date format.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(KDDateFormatUtils.getUserZoneDateFormat().getTimeZone());
		return format.format(date);
	}

	/** 数量格式化为千分位；金额按币别的精度与符号格式化 */
	public static Object numberOrCurrencyFormat(Object value, FormatTypes type, DynamicObject currency) {
		// The return is null for null input, the input unchanged when its text is not a number,
		// and a formatted String otherwise.
		if (value == null) {
			return null;
		}
		BigDecimal number;
		try {
			number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return value;
		}
		// The currency pattern is built from amtprecision. With precision 2 and sign "$", 1234.5
		// gives "$1,234.50". With precision 0 the pattern is "#,##0", and DecimalFormat's
		// half-even rounding turns 1234.5 into "$1,234".
		if (type == FormatTypes.Currency && currency != null) {
			int precision = currency.getInt("amtprecision");
			StringBuilder pattern = new StringBuilder("#,##0");
			if (precision > 0) {
				pattern.append('.');
				for (int i = 0; i < precision; i++) {
					pattern.append('0');
				}
			}
			String sign = currency.getString("sign");
			return (sign == null ? "" : sign) + new DecimalFormat(pattern.toString()).format(number);
		}
		// Quantities, and currency values with no currency object, show up to ten decimals without
		// trailing zeros: 1234.5000 gives "1,234.5".
		return new DecimalFormat("#,##0.##########").format(number.stripTrailingZeros());
	}

	// ---- multi-language texts -----------------------------------------------------------------

	public static List<Lang> getSupportLangs() {
		// Every Lang constant is treated as supported, so the locale builders below fill one item
		// per constant.
		return Arrays.asList(Lang.values());
	}

	/** 提示语的多语言文本（每种支持的语言一项） */
	public static ILocaleString getPromptWordLocaleString(String text, String key, String project) {
		// loadKDString gets no language argument here, so every language item receives the result
		// of the same call.
		LocaleString ret = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			ret.setItem(lang.toString(), ResManager.loadKDString(text, key, project));
		}
		return ret;
	}

	/** 同一文本用于每种支持的语言 */
	public static ILocaleString getMultiLangValue(String value) {
		LocaleString ret = new LocaleString();
		for (Lang lang : getSupportLangs()) {
			ret.setItem(lang.toString(), value);
		}
		return ret;
	}

	/** 简体、繁体、英文三种文本（未给的语言不设值） */
	public static ILocaleString getMultiLangValue(String zhCN, String zhTW, String enUS) {
		LocaleString ret = new LocaleString();
		String[] langs = { Lang.zh_CN.toString(), Lang.zh_TW.toString(), Lang.en_US.toString() };
		String[] values = { zhCN, zhTW, enUS };
		for (int i = 0; i < langs.length; i++) {
			// Null values leave their language unset, while an empty string is stored as given.
			if (values[i] != null) {
				ret.setItem(langs[i], values[i]);
			}
		}
		return ret;
	}

	/** 指定语言的值，无值时为空串 */
	public static String getEmptyStringValue(ILocaleString value, String lang) {
		if (value == null) {
			return "";
		}
		String ret = value.getLocaleValue(lang);
		return ret == null ? "" : ret;
	}

	/** 在每种语言的文本中把 src 的值替换为 dest 的值 */
	public static void replaceLocaleString(ILocaleString target, ILocaleString src, ILocaleString dest) {
		// Each language is handled on its own, and all literal occurrences are replaced. With
		// target "Submit A", src "A" and dest "B", that language becomes "Submit B". A language
		// missing from dest has the src text removed, and a language missing from target or src is
		// left untouched.
		if (target == null || src == null || dest == null) {
			return;
		}
		for (Lang lang : getSupportLangs()) {
			String key = lang.toString();
			String value = target.getItem(key);
			String from = src.getItem(key);
			if (value != null && isNotEmptyString(from)) {
				String to = dest.getItem(key);
				target.setItem(key, value.replace(from, to == null ? "" : to));
			}
		}
	}

	// ---- users --------------------------------------------------------------------------------

	public static Long getCurrentUser() {
		// The context holds the user id as text; a non-numeric id throws NumberFormatException.
		return Long.valueOf(RequestContext.get().getUserId());
	}

	public static User findUserById(Long userId) {
		// Two lookups run: a query for the user's number, then findUserName, which loads the
		// locale name. A null or zero id, or an unknown user, gives null.
		if (isEmpty(userId)) {
			return null;
		}
		DynamicObject obj = QueryServiceHelper.queryOne(USER_ENTITY, "id,number,name",
				new QFilter[] { new QFilter("id", "=", userId) });
		if (obj == null) {
			return null;
		}
		User user = new User();
		user.setId(userId);
		user.setNumber(obj.getString("number"));
		user.setName(findUserName(userId));
		return user;
	}

	/** 用户姓名的多语言文本 */
	public static ILocaleString findUserName(Long userId) {
		// Callers always get a LocaleString, never null, even for a missing user or a missing
		// name.
		if (isEmpty(userId)) {
			return new LocaleString();
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(userId, USER_ENTITY, "name");
		if (obj == null) {
			return new LocaleString();
		}
		ILocaleString name = obj.getLocaleString("name");
		return name == null ? new LocaleString() : name;
	}

	public static String findUserNameForSimplifiedCHINESE(Long userId) {
		return findUserName(userId).getLocaleValue_zh_CN();
	}

	/** 多个用户的姓名，以逗号分隔（当前语言） */
	public static String getUsersName(Collection<Long> userIds) {
		// Picks the current language from the combined names built below.
		return getILocaleUsersName(userIds).getLocaleValue();
	}

	/** 多个用户的姓名，每种语言以逗号分隔 */
	public static ILocaleString getILocaleUsersName(Collection<Long> userIds) {
		// findUserName runs once per user for every supported language, so the loads grow as users
		// times languages. Users without a name in a language are skipped without leaving an empty
		// slot. Empty input gives a LocaleString with no items.
		LocaleString ret = new LocaleString();
		if (isEmptyForCollection(userIds)) {
			return ret;
		}
		for (Lang lang : getSupportLangs()) {
			StringBuilder sb = new StringBuilder();
			for (Long userId : userIds) {
				String name = findUserName(userId).getLocaleValue(lang.toString());
				if (isNotEmptyString(name)) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(name);
				}
			}
			ret.setItem(lang.toString(), sb.toString());
		}
		return ret;
	}

	/** 只留下启用的用户，保持原有顺序 */
	public static List<Long> filterEnableUsers(List<Long> userIds) {
		// Ids that the service marks false or leaves out are dropped, and duplicates keep only
		// their first place. For example, [5, 3, 5] with both users enabled gives [5, 3].
		List<Long> ret = new ArrayList<>();
		if (isEmptyForCollection(userIds)) {
			return ret;
		}
		// The service receives its own copy of the id list.
		Map<Long, Boolean> enables = UserServiceHelper.isUserEnable(new ArrayList<>(userIds));
		for (Long userId : userIds) {
			if (Boolean.TRUE.equals(enables.get(userId)) && !ret.contains(userId)) {
				ret.add(userId);
			}
		}
		return ret;
	}

	public static String getUserMainJob(Long userId, String lang) {
		// A null or zero id gives null without calling the user service.
		return isEmpty(userId) ? null : UserServiceHelper.getUserMainJob(userId);
	}

	/**
	 * 用户的头像(imgsrc)、姓名(ftruename)与 openid(fopenid)，查得的结果缓存在 userInfos 中；
	 * reload 为 true 时不用缓存。查不到用户时姓名取 defaultName。
	 */
	public static Map<String, String> getUserInfo(Map<Long, Map<String, String>> userInfos, Long userId, String defaultName,
			boolean reload) {
		// userInfos is the caller's cache. A hit is returned only when reload is false, while a
		// fresh result is always written back when the map is present. A missing user gets
		// defaultName and an empty avatar, with no fopenid key. A null map disables caching.
		if (userId == null) {
			return null;
		}
		if (!reload && userInfos != null && userInfos.containsKey(userId)) {
			return userInfos.get(userId);
		}
		Map<String, String> info = new HashMap<>();
		DynamicObject obj = QueryServiceHelper.queryOne(USER_ENTITY, "id,name,picturefield,useropenid",
				new QFilter[] { new QFilter("id", "=", userId) });
		if (obj == null) {
			info.put("ftruename", defaultName);
			info.put("imgsrc", getAbsAvatarPath(null));
		} else {
			info.put("ftruename", obj.getString("name"));
			info.put("imgsrc", getAbsAvatarPath(obj.get("picturefield")));
			info.put("fopenid", obj.getString("useropenid"));
		}
		if (userInfos != null) {
			userInfos.put(userId, info);
		}
		return info;
	}

	/** 头像的完整地址：已是完整地址时原样返回，否则拼上图片服务地址。 */
	public static String getAbsAvatarPath(Object path) {
		// Blank or null paths give "". Absolute http or https addresses are kept, and anything
		// else is resolved through the image service.
		if (isEmptyString(path)) {
			return "";
		}
		String text = path.toString();
		if (text.startsWith("http://") || text.startsWith("https://")) {
			return text;
		}
		return UrlService.getImageFullUrl(text);
	}

	/** 是否按节点设置格式化显示参与人（节点未设置时取系统配置） */
	public static boolean isUserDisplaySetting(UserTask userTask) {
		// The node's participant setting wins; the system-wide configuration is used only when
		// there is no node or no participant.
		if (userTask != null && userTask.getParticipant() != null) {
			return userTask.getParticipant().isDisplaySetting();
		}
		return WfConfigurationUtil.isDisplaySetting();
	}

	// ---- request context ----------------------------------------------------------------------

	/** 请求上下文中作业恢复时需要的值 */
	public static Map<String, Object> dumpRequestContext(RequestContext requestContext) {
		// orgId is stored as text and lang as its string form, matching how restoreRequestContext
		// parses them back. A null context gives an empty map.
		Map<String, Object> ret = new HashMap<>();
		if (requestContext == null) {
			return ret;
		}
		ret.put("userId", requestContext.getUserId());
		ret.put("userName", requestContext.getUserName());
		ret.put("tenantId", requestContext.getTenantId());
		ret.put("accountId", requestContext.getAccountId());
		ret.put("orgId", String.valueOf(requestContext.getOrgId()));
		ret.put("lang", requestContext.getLang() == null ? null : requestContext.getLang().toString());
		return ret;
	}

	/** 从作业配置（含 _requestContext_ 的 JSON）恢复请求上下文 */
	public static void restoreRequestContext(String configuration) {
		restoreRequestContext(configuration, null);
	}

	/** 同上，并以 userId 作为当前用户（非空时） */
	public static void restoreRequestContext(String configuration, String userId) {
		// 在调用方上下文的副本上恢复，调用方自己的上下文不变
		RequestContext caller = RequestContext.get();
		// Only these fields are carried over from the caller; any other field of the new context
		// keeps its default.
		RequestContext rc = new RequestContext();
		rc.setUserId(caller.getUserId());
		rc.setUserName(caller.getUserName());
		rc.setUserOpenId(caller.getUserOpenId());
		rc.setTenantId(caller.getTenantId());
		rc.setAccountId(caller.getAccountId());
		rc.setOrgId(caller.getOrgId());
		rc.setLang(caller.getLang());
		rc.setClient(caller.getClient());
		// Only a JSON object is read. Array text passes isJSONFormat but fails the "{" test, and
		// non-JSON configurations keep the caller's values.
		if (isNotEmptyString(configuration) && isJSONFormat(configuration) && configuration.trim().startsWith("{")) {
			JSONObject json = JSON.parseObject(configuration);
			JSONObject ctx = json.getJSONObject(REQUEST_CONTEXT);
			if (ctx != null) {
				// Each saved value overrides only when it is non-blank. orgId must parse as a
				// long, and lang is applied only when Lang.from recognises it.
				if (isNotEmptyString(ctx.getString("userId"))) {
					rc.setUserId(ctx.getString("userId"));
				}
				if (isNotEmptyString(ctx.getString("userName"))) {
					rc.setUserName(ctx.getString("userName"));
				}
				if (isNotEmptyString(ctx.getString("tenantId"))) {
					rc.setTenantId(ctx.getString("tenantId"));
				}
				if (isNotEmptyString(ctx.getString("accountId"))) {
					rc.setAccountId(ctx.getString("accountId"));
				}
				if (isNotEmptyString(ctx.getString("orgId"))) {
					rc.setOrgId(Long.parseLong(ctx.getString("orgId")));
				}
				if (isNotEmptyString(ctx.getString("lang")) && Lang.from(ctx.getString("lang")) != null) {
					rc.setLang(Lang.from(ctx.getString("lang")));
				}
			}
		}
		// An explicit userId wins over the JSON value, but the literal text "null" is ignored.
		if (isNotEmptyString(userId) && !"null".equals(userId)) {
			rc.setUserId(userId);
		}
		// The thread's context is replaced. Callers that need the previous context afterwards must
		// keep their own reference to it.
		RequestContext.set(rc);
	}

	// ---- business objects and metadata ---------------------------------------------------------

	/** 业务单据，单据不存在时为 null */
	public static DynamicObject findBusinessObject(Object businessKey, String entityNumber) {
		// The existence check runs before the load, so a missing bill gives null at the cost of
		// two round trips.
		if (isEmpty(businessKey) || isEmptyString(entityNumber)) {
			return null;
		}
		Object pk = toPk(businessKey);
		if (!QueryServiceHelper.exists(entityNumber, pk)) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(pk, entityNumber);
	}

	/** 业务单据（只取 selectFields 的字段），单据不存在时为 null */
	public static DynamicObject findBusinessObject(Object businessKey, String entityNumber, String selectFields) {
		if (isEmpty(businessKey) || isEmptyString(entityNumber)) {
			return null;
		}
		Object pk = toPk(businessKey);
		if (!QueryServiceHelper.exists(entityNumber, pk)) {
			return null;
		}
		// Blank selectFields loads every field of the bill.
		return isEmptyString(selectFields) ? BusinessDataServiceHelper.loadSingle(pk, entityNumber)
				: BusinessDataServiceHelper.loadSingle(pk, entityNumber, selectFields);
	}

	/** 单据是否存在 */
	public static boolean exist(String entityNumber, Object pk) {
		if (isEmpty(pk) || isEmptyString(entityNumber)) {
			return false;
		}
		// The key is converted the same way as for loading, so "100" is checked as 100L.
		return QueryServiceHelper.exists(entityNumber, toPk(pk));
	}

	/** 主键：数字文本转为 Long，其他原样。 */
	private static Object toPk(Object businessKey) {
		// Digit-only text becomes a Long: "123" gives 123L and "-5" gives -5L. Other text, such as
		// "A01", is returned trimmed, and non-String keys pass unchanged.
		if (businessKey instanceof String) {
			String text = ((String) businessKey).trim();
			if (!text.isEmpty() && text.chars().allMatch(c -> Character.isDigit(c) || c == '-')) {
				return Long.valueOf(text);
			}
			return text;
		}
		return businessKey;
	}

	/** 单据主键按实体主键的类型给出 */
	public static Object getBusinessKeyFromEntityType(String businessKey, String entityNumber) {
		return toPk(businessKey);
	}

	/** 变量域所属单据的实体编码（执行或单据变量域的单据；其他变量域取变量 entityNumber） */
	public static String getEntityNumberFromVariableScope(VariableScope variableScope) {
		if (variableScope == null) {
			return null;
		}
		// Business-model scopes report their own entity. Other scopes fall back to a variable
		// named entityNumber, and its absence gives null.
		if (variableScope instanceof IBusinessModel) {
			return ((IBusinessModel) variableScope).getEntityNumber();
		}
		Object entityNumber = variableScope.getVariable("entityNumber");
		return entityNumber == null ? null : entityNumber.toString();
	}

	/**
	 * 单据的属性：单据类型(billType)与实体名称(entityName)。
	 */
	public static Map<String, Object> getEntityProperties(String entityNumber, String pk) {
		// entityName is set whenever the entity type is found. billType is added only when the
		// entity has a billtype property, a pk is given and the row holds a value.
		Map<String, Object> ret = new HashMap<>();
		if (isEmptyString(entityNumber)) {
			return ret;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		if (type == null) {
			return ret;
		}
		ret.put("entityName", type.getDisplayName());
		if (type.findProperty("billtype") != null && isNotEmptyString(pk)) {
			DynamicObject obj = QueryServiceHelper.queryOne(entityNumber, "billtype",
					new QFilter[] { new QFilter("id", "=", toPk(pk)) });
			if (obj != null && obj.get("billtype") != null) {
				ret.put("billType", String.valueOf(obj.get("billtype")));
			}
		}
		return ret;
	}

	/** 执行 SQL，每行为列名（小写）到值的 Map */
	public static List<Map<String, Object>> getEntityProperties(String sql, Object[] params) {
		List<Map<String, Object>> ret = new ArrayList<>();
		// try-with-resources closes the DataSet even when reading a row throws. Column names are
		// lowercased, so "FID" is stored as "fid", and LinkedHashMap keeps the query's column
		// order.
		try (DataSet ds = DB.queryDataSet(createAlgoKey("WfUtils.getEntityProperties"), DBRoute.workflow, sql, params)) {
			String[] fields = ds.getRowMeta().getFieldNames();
			while (ds.hasNext()) {
				Row row = ds.next();
				Map<String, Object> map = new LinkedHashMap<>();
				for (String field : fields) {
					map.put(field.toLowerCase(), row.get(field));
				}
				ret.add(map);
			}
		}
		return ret;
	}

	/** 实体的名称（多语言） */
	public static LocaleString getEntityNameByNumber(String entityNumber) {
		if (isEmptyString(entityNumber)) {
			return new LocaleString();
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Callers always get a LocaleString, even for an unknown entity.
		return type == null || type.getDisplayName() == null ? new LocaleString() : type.getDisplayName();
	}

	/** 实体的名称；billId 为表单元数据的主键时按其编码取 */
	public static ILocaleString getEntityName(String entityNumber, String billId) {
		// A given entityNumber wins. Only otherwise is billId looked up as a bos_formmeta id to
		// find the entity number.
		if (isNotEmptyString(entityNumber)) {
			return getEntityNameByNumber(entityNumber);
		}
		if (isNotEmptyString(billId)) {
			DynamicObject meta = QueryServiceHelper.queryOne(FORMMETA_ENTITY, "number",
					new QFilter[] { new QFilter("id", "=", billId) });
			if (meta != null) {
				return getEntityNameByNumber(meta.getString("number"));
			}
		}
		return new LocaleString();
	}

	/** 单据类型的名称，未给单据类型时取实体名称 */
	public static ILocaleString getEntityNameProperty(String entityNumber, String billType) {
		// The bill type name is copied to every language; a missing or nameless bill type falls
		// back to the entity name.
		if (isNotEmptyString(billType)) {
			DynamicObject obj = QueryServiceHelper.queryOne("bos_billtype", "name",
					new QFilter[] { new QFilter("number", "=", billType) });
			if (obj != null && isNotEmptyString(obj.getString("name"))) {
				return getMultiLangValue(obj.getString("name"));
			}
		}
		return getEntityNameByNumber(entityNumber);
	}

	/** 实体所属应用 */
	public static String getAppIdForEntity(String entityNumber) {
		if (isEmptyString(entityNumber)) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
		return type == null ? null : type.getAppId();
	}

	/** 表单元数据（按主键或编码）所属应用 */
	public static String getApplicationIdByBillId(String billId) {
		if (isEmptyString(billId)) {
			return null;
		}
		// The lookup matches billId as either the metadata id or its number.
		DynamicObject meta = QueryServiceHelper.queryOne(FORMMETA_ENTITY, "bizappid",
				new QFilter[] { new QFilter("id", "=", billId).or(new QFilter("number", "=", billId)) });
		if (meta == null || meta.get("bizappid") == null) {
			return null;
		}
		Object app = meta.get("bizappid");
		// A reference object yields its primary key as text; any other value yields its own text.
		return app instanceof DynamicObject ? String.valueOf(((DynamicObject) app).getPkValue()) : String.valueOf(app);
	}

	/** 单据操作的名称 */
	public static String getOperationName(String entityNumber, String operation) {
		return getOperationLocaleName(entityNumber, operation).getLocaleValue();
	}

	/** 单据操作的名称（多语言）；实体没有该操作时为操作编码 */
	public static ILocaleString getOperationLocaleName(String entityNumber, String operation) {
		// A found name is copied to every language. Otherwise the operation code itself is used,
		// so a null operation gives items holding null.
		if (isNotEmptyString(entityNumber) && isNotEmptyString(operation)) {
			DynamicObject obj = QueryServiceHelper.queryOne("bos_entityoperation", "name", new QFilter[] {
					new QFilter("entitynumber", "=", entityNumber), new QFilter("operationkey", "=", operation) });
			if (obj != null && isNotEmptyString(obj.getString("name"))) {
				return getMultiLangValue(obj.getString("name"));
			}
		}
		return getMultiLangValue(operation);
	}

	/** 业务追踪号：实体编码与单据主键 */
	public static String getBizTraceNo(String entityNumber, String businessKey) {
		// For example, "wf_task" and "100" give "wf_task_100"; null parts appear as "null".
		return String.format("%s_%s", entityNumber, businessKey);
	}

	/** 实体类名对应的实体编码：去掉 Impl 与 Entity 后缀，前缀 wf_，全小写 */
	public static String getDynObjectTypeName(String className) {
		// Impl is removed before Entity and each at most once. "TaskEntityImpl" gives "wf_task",
		// but "TaskImplEntity" gives "wf_taskimpl".
		if (isEmptyString(className)) {
			return null;
		}
		String name = className;
		if (name.endsWith("Impl")) {
			name = name.substring(0, name.length() - "Impl".length());
		}
		if (name.endsWith("Entity")) {
			name = name.substring(0, name.length() - "Entity".length());
		}
		return "wf_" + name.toLowerCase();
	}

	// ---- decisions and votes ------------------------------------------------------------------

	public static boolean isAuditTypeNode(String nodeType) {
		return "AuditTask".equals(nodeType) || "YunzhijiaTask".equals(nodeType);
	}

	/** 节点的默认决策项 */
	public static DecisionOption getDefaultDecision(AuditTask auditTask) {
		// The first option flagged as default wins; null means none is flagged.
		if (auditTask == null || auditTask.getDecisionOptions() == null) {
			return null;
		}
		for (DecisionOption option : auditTask.getDecisionOptions()) {
			if (option.isDefaultDecision()) {
				return option;
			}
		}
		return null;
	}

	/** 节点中编码为 number 的决策项 */
	public static DecisionOption getDecisionOption(AuditTask auditTask, String number) {
		if (auditTask == null || auditTask.getDecisionOptions() == null || number == null) {
			return null;
		}
		for (DecisionOption option : auditTask.getDecisionOptions()) {
			if (number.equals(option.getNumber())) {
				return option;
			}
		}
		return null;
	}

	/** 通过比例：按分数（"2/3"）或按百分比 */
	private static double getPassRate(String passType, double passPercentage, String passfraction) {
		// For "fraction" type, "2/3" gives about 0.667, and only the first two parts are read. A
		// zero denominator, a missing "/" or another type falls back to the percentage, for
		// example 60 giving 0.6. Non-numeric parts throw NumberFormatException.
		if ("fraction".equals(passType) && isNotEmptyString(passfraction) && passfraction.contains("/")) {
			String[] parts = passfraction.split("/");
			double denominator = Double.parseDouble(parts[1].trim());
			if (denominator != 0) {
				return Double.parseDouble(parts[0].trim()) / denominator;
			}
		}
		return passPercentage / 100;
	}

	/** 同意票数占已投票数的比例达到通过比例 */
	public static boolean isPassForVote(String passType, double passPercentage, String passfraction, int approveCount,
			int voteCount) {
		// The ratio is taken against votes already cast, not all voters. Two approvals out of
		// three votes against 60 gives 0.667 >= 0.6, so the vote passes; with no votes it never
		// passes.
		if (voteCount <= 0) {
			return false;
		}
		return (double) approveCount / voteCount >= getPassRate(passType, passPercentage, passfraction);
	}

	/**
	 * 按通过比例投票：ispass 同意票数占全部人数达到比例；isover 已通过、或余下的人全同意也达不到、或全部投完。
	 */
	public static Map<String, Boolean> isPassByPassProportion(String passType, double passPercentage, String passfraction,
			int approveCount, int completedCount, int totalCount) {
		Map<String, Boolean> ret = new HashMap<>();
		double rate = getPassRate(passType, passPercentage, passfraction);
		// Rate example at 0.6 with total 5 and completed 3: one approval gives 0.2, so no pass
		// yet.
		boolean pass = totalCount > 0 && (double) approveCount / totalCount >= rate;
		// This assumes the remaining voters all approve. With total 5, completed 3 and 0
		// approvals, (0 + 2) / 5 = 0.4 < 0.6, so isover is true; with 1 approval it is 0.6, which
		// is not below the rate, so voting continues.
		boolean cannotPass = totalCount > 0 && (double) (approveCount + totalCount - completedCount) / totalCount < rate;
		ret.put("ispass", pass);
		ret.put("isover", pass || cannotPass || completedCount >= totalCount);
		return ret;
	}

	// ---- batches, logs, services ----------------------------------------------------------------

	/**
	 * 以 batchSize 行一批执行 SQL；参数行可为数组，也可为单个值。返回影响的行数。
	 */
	public static int executeBatch(String sql, List<?> params, int batchSize) {
		if (isEmptyForCollection(params)) {
			return 0;
		}
		// A batchSize of zero or less means 1000. 2500 rows at size 1000 run as batches of 1000,
		// 1000 and 500.
		int size = batchSize <= 0 ? 1000 : batchSize;
		int count = 0;
		List<Object[]> batch = new ArrayList<>(Math.min(size, params.size()));
		for (Object param : params) {
			// A scalar parameter is wrapped as a one-column row, while an Object[] is used as the
			// row itself.
			batch.add(param instanceof Object[] ? (Object[]) param : new Object[] { param });
			if (batch.size() >= size) {
				count += sum(DB.executeBatch(DBRoute.workflow, sql, batch));
				batch = new ArrayList<>(size);
			}
		}
		if (!batch.isEmpty()) {
			// The remaining partial batch is flushed after the loop.
			count += sum(DB.executeBatch(DBRoute.workflow, sql, batch));
		}
		return count;
	}

	private static int sum(int[] counts) {
		int total = 0;
		if (counts != null) {
			for (int c : counts) {
				// Negative entries in the returned counts add nothing to the total.
				total += Math.max(c, 0);
			}
		}
		return total;
	}

	/** 记录业务操作日志 */
	public static void addLog(String entityNumber, String opName, String description) {
		// User, org, client and IP come from the current thread context, so call this after any
		// restoreRequestContext. The app id is fixed to "wf".
		AppLogInfo info = new AppLogInfo();
		RequestContext rc = RequestContext.get();
		info.setUserID(rc.getCurrUserId());
		info.setOrgID(rc.getOrgId());
		info.setBizAppID("wf");
		info.setBizObjID(entityNumber);
		info.setOpTime(new Date());
		info.setClientType(rc.getClient());
		info.setClientIP(rc.getLoginIP());
		info.setOpName(opName);
		info.setOpDescription(description);
		LogServiceHelper.addLog(info);
	}

	public static String createAlgoKey(String name) {
		// For example, "WfUtils.getEntityProperties" becomes "bos.wf.WfUtils.getEntityProperties".
		return "bos.wf." + name;
	}

	public static String getServerHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Any failure to resolve the local host name yields "localhost".
			return "localhost";
		}
	}

	public static WorkflowService getWfService() {
		return ServiceFactory.getService(WorkflowService.class);
	}

	/** 同步运行作业（不经消息队列）：配置项 workflow.job.syncrun，默认 true */
	public static boolean isSyncRun() {
		// The property is read on every call. Any value other than "true" in any case counts as
		// false.
		return Boolean.parseBoolean(System.getProperty("workflow.job.syncrun", "true"));
	}

	/** 引擎是否运行在流程测试环境：配置项 workflow.testing，默认 false */
	public static boolean isTesting() {
		return Boolean.parseBoolean(System.getProperty("workflow.testing", "false"));
	}

	/** 文件路径不可越出所在目录 */
	public static String checkPath(String path) {
		// Null, any "..", including inside a name such as "a..b", and a NUL character are rejected
		// with a WFException. Otherwise the text comes back in java.io.File's path form.
		if (path == null || path.contains("..") || path.indexOf('\0') >= 0) {
			throw new WFException(WFErrorCode.illegAlargumentException(), path);
		}
		return new File(path).getPath();
	}

	/**
	 * 许可检查：没有流程服务的产品许可时抛出异常。
	 */
	public static void checkLicense() {
		LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_WORKFLOW);
		// A null result, or a hasLicense that is false or null, throws the license-verify
		// exception.
		if (result == null || !Boolean.TRUE.equals(result.getHasLicense())) {
			throw new WFException(WFErrorCode.licenseVerifyException());
		}
	}

	// ---- message links --------------------------------------------------------------------------

	/**
	 * 插件计算消息链接：class 配置为 {"appid":…,"class":…} 的 JSON，经业务应用的事件服务调用插件的 calcUrl。
	 */
	@SuppressWarnings("unchecked")
	public static String pluginCalculator(Map<String, Object> configMap, EventDispatchContext edContext) {
		// configMap must not be null. The class entry is either a plain class name with appid
		// beside it, or JSON carrying both; the JSON values replace the top-level appid even when
		// their appid is absent.
		Object cls = configMap.get("class");
		if (cls == null) {
			return null;
		}
		String appId = (String) configMap.get("appid");
		String plugin = cls.toString();
		if (isJSONFormat(plugin)) {
			Map<String, Object> pluginMap = JSON.parseObject(plugin, Map.class);
			appId = (String) pluginMap.get("appid");
			plugin = (String) pluginMap.get("class");
		}
		if (isEmptyString(appId)) {
			// A blank app id falls back to "wf", so the call goes through the workflow app's event
			// service.
			appId = "wf";
		}
		// The plugin is invoked by name with method "calcUrl" and a single argument: the
		// dispatched event, or null without a context.
		Object url = DispatchServiceHelper.invokeBOSServiceByAppId(appId, "IEventService", "invokeEventPlugin",
				new Object[] { plugin, "calcUrl", new Object[] { edContext == null ? null : edContext.getEvent() } });
		return url == null ? null : url.toString();
	}

	/**
	 * 打开单据的链接：formId 取配置的 formid（无时为单据的实体编码），pkId 为单据主键。
	 */
	public static String buildUrlInfo(DynamicObject obj, VariableScope variableScope, Map<String, Object> configMap,
			String pkId) {
		// formId precedence is the configured formid, then the bill's entity type name, then the
		// variable scope's entity number. The result is the domain context URL followed by
		// "/index.html?formId=...&pkId=...".
		String formId = configMap == null ? null : (String) configMap.get("formid");
		if (isEmptyString(formId) && obj != null && obj.getDataEntityType() != null) {
			formId = obj.getDataEntityType().getName();
		}
		if (isEmptyString(formId)) {
			formId = getEntityNumberFromVariableScope(variableScope);
		}
		return String.format("%s/index.html?formId=%s&pkId=%s", UrlService.getDomainContextUrl(), formId, pkId);
	}
}
