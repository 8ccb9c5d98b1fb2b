/*
 * Reads workflow settings from a key/value configuration entity and mobile app settings from a
 * message channel entity, and falls back to a fixed default when a setting is absent.
 * getConfigCenterVal does the single-row lookup; getString and getBoolean wrap it, and each public
 * accessor passes its own fixed key and default. Operation names are built per language from three
 * keys, with built-in texts as fallback. Channel accessors parse the channel's JSON array of app
 * entries and return one field of the chosen entry. Nothing is cached, so every call queries
 * again.
 */
package kd.bos.workflow.engine;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作流配置：读取配置中心(wf_confcenter，按 key 取 value)与消息渠道(msg_channel)中的设置，未配置时取默认值。
 */
public class WfConfigurationUtil {

	/**
	 * Used only to record, at info level, reads that failed and were turned into a missing value.
	 */
	private static final Log logger = LogFactory.getLog(WfConfigurationUtil.class);

	/**
	 * Entity holding one row per setting, looked up by its key field and read from its value
	 * field.
	 */
	private static final String CONFCENTER = "wf_confcenter";
	private static final String MSG_CHANNEL = "msg_channel";
	/**
	 * Resource project passed to ResManager when loading the built-in simplified Chinese operation
	 * names.
	 */
	private static final String PROJECT = "bos-wf-engine";

	private WfConfigurationUtil() {
	}

	// ---- configuration center ---------------------------------------------------------------

	/** 配置中心中 key 的值，未配置时为 null */
	public static Object getConfigCenterVal(String key) {
		// An empty key returns null without querying, which callers cannot tell apart from an
		// unconfigured key.
		if (WfUtils.isEmptyString(key)) {
			return null;
		}
		try {
			DynamicObject obj = QueryServiceHelper.queryOne(CONFCENTER, "value", new QFilter[] { new QFilter("key", "=", key) });
			return obj == null ? null : obj.get("value");
		} catch (RuntimeException e) {
			logger.info(String.format("read configuration %s failed: %s", key, e.getMessage()));
			return null;
		}
	}

	private static String getString(String key, String defaultValue) {
		Object value = getConfigCenterVal(key);
		// The stored text is trimmed before it is returned; only a value judged empty yields
		// defaultValue.
		return WfUtils.isEmptyString(value) ? defaultValue : value.toString().trim();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Object value = getConfigCenterVal(key);
		// The default applies only when nothing is stored; a stored value that is not recognised
		// gives false, not the default.
		if (WfUtils.isEmptyString(value)) {
			return defaultValue;
		}
		String text = value.toString().trim();
		// Only "true" in any case or "1" count as true, so " TRUE " gives true while "yes" or "0"
		// give false.
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	/** 是否可以启动流程引擎 */
	public static boolean canRunWorkflow() {
		// Defaults to true, so the engine runs unless the key is explicitly set to something other
		// than true or 1.
		return getBoolean("workflow.engine.run", true);
	}

	public static boolean canUseAutoTesting() {
		return getBoolean("workflow.testing.auto", false);
	}

	/** 未提交的单据是否可以查看流程图 */
	public static boolean canViewChartWithoutSubmit() {
		return getBoolean("workflow.flowchart.viewWithoutSubmit", true);
	}

	public static boolean isProdEnvironment() {
		return getBoolean("workflow.environment.prod", false);
	}

	/** 单据审批页面的表单（按实体编码配置） */
	public static String getApprovalFormKey(String entityNumber) {
		// The key is the prefix plus the entity number, so entity "abc" reads
		// "workflow.approval.formkey.abc"; no per-entity value gives null.
		return getString("workflow.approval.formkey." + entityNumber, null);
	}

	/** 参与人显示设置的表达式 */
	public static String getDisplayInfo() {
		return getString("workflow.participant.displayInfo", null);
	}

	/** 是否按设置格式化显示参与人 */
	public static boolean isDisplaySetting() {
		return getBoolean("workflow.participant.displaySetting", false);
	}

	/** 作业加锁标识 */
	public static String getLockTag() {
		return getString("workflow.job.lockTag", null);
	}

	public static boolean getMBillSummaryIsEdit() {
		return getBoolean("workflow.mbillsummary.edit", true);
	}

	/**
	 * 是否允许重复审批人跳过或自动审批（参与人为空时不用）。
	 */
	public static boolean getRepeaterApprovalConfig(List<Long> participants) {
		// Empty or null participant lists return false without reading the setting.
		if (participants == null || participants.isEmpty()) {
			return false;
		}
		return getBoolean("workflow.repeater.approval", true);
	}

	public static boolean getReturnToYjzTodo() {
		return getBoolean("workflow.yzj.returnToTodo", false);
	}

	public static boolean getShowTabFeedback() {
		return getBoolean("workflow.approval.showFeedback", true);
	}

	/** 审批页面的忽略项（如 ignorenextnode、ignoredefaultadvice）；未配置时为 null */
	public static Boolean ignoreNextNode(String key) {
		// Key is the prefix plus the given name, so "ignorenextnode" reads
		// "workflow.approval.ignorenextnode".
		Object value = getConfigCenterVal("workflow.approval." + key);
		// Unlike getBoolean this returns null when unset, so the caller can tell "not configured"
		// from false.
		if (WfUtils.isEmptyString(value)) {
			return null;
		}
		String text = value.toString().trim();
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}

	public static boolean isAllowNextParticipant() {
		return getBoolean("workflow.participant.allowNext", false);
	}

	/** 消息是否以异步作业发送 */
	public static boolean isAsyncMsgModel() {
		return getBoolean("workflow.message.async", false);
	}

	public static boolean isAuthTaskRelatePersion() {
		return getBoolean("workflow.task.authRelatePerson", false);
	}

	public static boolean isCurrencyFormat() {
		return getBoolean("workflow.subject.currencyFormat", true);
	}

	public static boolean isDeployIdependent() {
		return getBoolean("workflow.deploy.independent", false);
	}

	public static boolean isDeptPrincipalPrefer() {
		return getBoolean("workflow.participant.deptPrincipalPrefer", false);
	}

	public static boolean isEnableMicroservice() {
		return getBoolean("workflow.extitf.microservice", false);
	}

	public static boolean isFilterDataByOrg() {
		return getBoolean("workflow.admin.filterDataByOrg", false);
	}

	/** 寻址时是否只允许找到唯一的流程 */
	public static boolean isFindTheOnlyProcess() {
		return getBoolean("workflow.address.onlyProcess", false);
	}

	public static boolean isIgnoreNoThroughNode() {
		return getBoolean("workflow.precompute.ignoreNoThroughNode", false);
	}

	public static boolean isMustStartupCondition() {
		return getBoolean("workflow.address.mustStartupCondition", false);
	}

	public static boolean isNotDelayTriggerOperation() {
		return getBoolean("workflow.operation.notDelayTrigger", false);
	}

	/** 是否按组织寻址流程 */
	public static boolean isProcessAddressByOrg() {
		return getBoolean("workflow.address.byOrg", false);
	}

	public static boolean isStartBizFlow() {
		return getBoolean("workflow.bizflow.start", true);
	}

	/** 下一节点参与人为空时是否阻止提交（按表单配置） */
	public static boolean isStopSubmitWhenNextPersonEmpty(String formId) {
		// The global key is read first as the default argument, so each call makes two queries; a
		// form-level value always wins, e.g. form "0" with global "true" gives false, and an unset
		// form key with global "true" gives true.
		return getBoolean("workflow.submit.stopWhenNextPersonEmpty." + formId,
				getBoolean("workflow.submit.stopWhenNextPersonEmpty", false));
	}

	public static boolean isUsePrincipalWhenSuperiorEmpty() {
		return getBoolean("workflow.participant.principalWhenSuperiorEmpty", false);
	}

	public static boolean needCoordinateReqMsg() {
		return getBoolean("workflow.message.coordinateRequest", true);
	}

	public static boolean needPreAddSignMsg() {
		return getBoolean("workflow.message.preAddSign", true);
	}

	public static Boolean printTrdApprovalRecord() {
		// The primitive result is boxed, so this never returns null.
		return getBoolean("workflow.print.trdApprovalRecord", false);
	}

	// ---- operation names --------------------------------------------------------------------

	private static LocaleString names(String key, String zhCN, String zhTW, String en) {
		// Each call makes three configuration queries, one per language key such as
		// "workflow.name.urge.en_US".
		LocaleString ret = new LocaleString();
		// The simplified Chinese fallback goes through ResManager with the key as resource id, so
		// it can be localized; the other two fall back to the literal texts given.
		ret.setItem(Lang.zh_CN.toString(), getString(key + ".zh_CN", ResManager.loadKDString(zhCN, key, PROJECT)));
		ret.setItem(Lang.zh_TW.toString(), getString(key + ".zh_TW", zhTW));
		ret.setItem(Lang.en_US.toString(), getString(key + ".en_US", en));
		return ret;
	}

	private static String current(LocaleString names) {
		String value = names.getLocaleValue();
		// Falls back to the simplified Chinese text when no value resolves for the current
		// language.
		return value == null ? names.getLocaleValue_zh_CN() : value;
	}

	private static ILocaleString getLocalCoordinateName() {
		return names("workflow.name.coordinate", "协办", "協辦", "Coordinate");
	}

	public static String getCoordinateName() {
		// The cast holds because getLocalCoordinateName returns the LocaleString built by names.
		return current((LocaleString) getLocalCoordinateName());
	}

	public static String getCoordinateNameByLanguage(String lang) {
		// Picks the item for the given language key directly, without the simplified Chinese
		// fallback that current applies.
		return getLocalCoordinateName().getLocaleValue(lang);
	}

	public static ILocaleString getLocalTransferName() {
		return names("workflow.name.transfer", "转交", "轉交", "Transfer");
	}

	public static String getTransferName() {
		return current((LocaleString) getLocalTransferName());
	}

	public static ILocaleString getLocalCirculationName() {
		return names("workflow.name.circulation", "传阅", "傳閱", "Circulate");
	}

	public static String getCirculationName() {
		return current((LocaleString) getLocalCirculationName());
	}

	/** 配置中心中设定的传阅名称（当前语言） */
	public static String getCirculationNameFromConfigCenter() {
		return getCirculationName();
	}

	public static String getUrgeName() {
		return current(names("workflow.name.urge", "催办", "催辦", "Urge"));
	}

	public static LocaleString getAddSignNameLocaleString() {
		return names("workflow.name.addSign", "加签", "加簽", "Add signer");
	}

	// ---- message channels -------------------------------------------------------------------

	/** 消息渠道是否启用 */
	public static boolean isEnabled(String channel) {
		// An empty channel number counts as disabled without querying.
		if (WfUtils.isEmptyString(channel)) {
			return false;
		}
		try {
			// Both filters must hold: the channel number matches and its enable field is "1".
			return QueryServiceHelper.exists(MSG_CHANNEL,
					new QFilter[] { new QFilter("number", "=", channel), new QFilter("enable", "=", "1") });
		} catch (RuntimeException e) {
			// A failed query is logged and the channel is treated as disabled.
			logger.info(String.format("read channel %s failed: %s", channel, e.getMessage()));
			return false;
		}
	}

	public static boolean isYunzhijiaEnable() {
		// Enabled when either of two channel numbers is enabled; the second is queried only when
		// the first is not.
		return isEnabled("yunzhijia") || isEnabled("yunzhijiaup");
	}

	public static boolean isYunzhijiaECO() {
		return isEnabled("yunzhijiaeco");
	}

	/**
	 * 渠道的公众号配置（msg_channel.mobileappconfig 中编码为 pubaccNumber 的一项，找不到时取第一项）中的 field。
	 */
	private static String getMobileAppConfig(String channel, String pubaccNumber, String field) {
		if (WfUtils.isEmptyString(channel)) {
			return null;
		}
		DynamicObject obj = QueryServiceHelper.queryOne(MSG_CHANNEL, "mobileappconfig",
				new QFilter[] { new QFilter("number", "=", channel) });
		// A missing channel row or an empty config text returns null; the JSON parse and query
		// below are not wrapped in a catch, so their failures reach the caller.
		if (obj == null || WfUtils.isEmptyString(obj.getString("mobileappconfig"))) {
			return null;
		}
		JSONArray configs = JSONArray.parseArray(obj.getString("mobileappconfig"));
		JSONObject found = null;
		// The first entry is kept as fallback, and an entry whose pubaccnumber matches
		// case-insensitively replaces it and ends the loop: with entries A and B and a number
		// matching B the result comes from B, with no match from A, and with a null number always
		// from A.
		for (int i = 0; i < configs.size(); i++) {
			JSONObject config = configs.getJSONObject(i);
			if (found == null) {
				found = config;
			}
			if (pubaccNumber != null && pubaccNumber.equalsIgnoreCase(config.getString("pubaccnumber"))) {
				found = config;
				break;
			}
		}
		// An empty array gives null, as does an entry without the requested field.
		return found == null ? null : found.getString(field);
	}

	public static String getLightAppId(String channel, String pubaccNumber, String entityNumber) {
		// Reads the "appid" field of the selected entry; the getters below differ only in the
		// field they read.
		return getMobileAppConfig(channel, pubaccNumber, "appid");
	}

	public static String getLightAppSecret(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "appkey");
	}

	public static String getLightAppName(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "appname");
	}

	public static String getPub(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "pubaccid");
	}

	public static String getPubSercet(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "pubacckey");
	}

	public static String getPubMessageUrl(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "pubaccapiurl");
	}

	public static String getPubAppName(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "pubaccname");
	}

	public static String getPubAppIcon(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "pubaccicon");
	}

	public static String getAuthURL(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "accrediturl");
	}

	public static String getGenerateTodoUrl(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "createtodourl");
	}

	public static String getHandleTodoUrl(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "handletodourl");
	}

	public static String getCheckTodoUrl(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "checktodourl");
	}

	public static String getEcoMainEid(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "maineid");
	}

	public static String getEcoSecret(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "ecologysecret");
	}

	public static String getDomainName(String channel, String pubaccNumber, String entityNumber) {
		return getMobileAppConfig(channel, pubaccNumber, "domainname");
	}

	/** 云之家的企业号；只配了生态渠道时取其配置中的主企业号 */
	public static String getEid() {
		// Tries the first channel's "eid", then the second channel's "eid", and only when both are
		// empty the third channel's "maineid", each from its first app entry since no account
		// number is given.
		String eid = getMobileAppConfig("yunzhijiaup", null, "eid");
		eid = WfUtils.isEmptyString(eid) ? getMobileAppConfig("yunzhijia", null, "eid") : eid;
		return WfUtils.isEmptyString(eid) ? getMobileAppConfig("yunzhijiaeco", null, "maineid") : eid;
	}
}
