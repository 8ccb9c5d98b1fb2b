/*
 * Supplies localized texts for the workflow engine. Most getters return one String from
 * ResManager.loadKDString, given a Simplified Chinese default, a resource key of the form
 * WFMultiLangConstants_n and this project's name. The ILocaleString getters go through locale,
 * which resolves only the zh_CN entry through ResManager and fills zh_TW and en_US straight from
 * literals. Nothing is cached here, so each call resolves again. Several texts carry %s slots that
 * callers fill in order.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * 工作流的多语言提示文本。
 */
public class WFMultiLangConstants {

	/**
	 * Every lookup is made under this project name, so a key resolves only among this project's
	 * resources.
	 */
	private static final String PROJECT = "bos-wf-engine";

	private WFMultiLangConstants() {
	}

	/**
	 * Builds a fresh LocaleString on each call. The key affects only the zh_CN item, since no
	 * resource lookup is made for the others; changing the zh_TW or English text means editing the
	 * literal passed in.
	 */
	private static ILocaleString locale(String key, String zhCN, String zhTW, String en) {
		LocaleString ret = new LocaleString();
		// The zh_CN literal is passed to loadKDString as the default text for the key.
		ret.setItem(Lang.zh_CN.toString(), ResManager.loadKDString(zhCN, key, PROJECT));
		ret.setItem(Lang.zh_TW.toString(), zhTW);
		ret.setItem(Lang.en_US.toString(), en);
		return ret;
	}

	public static String getBasicInfo() {
		// Keys run from WFMultiLangConstants_1 to _44, one per text; a new text needs a key not
		// already used here.
		return ResManager.loadKDString("基本信息", "WFMultiLangConstants_1", PROJECT);
	}

	public static String getBillRelationNoDatasTip() {
		return ResManager.loadKDString("没有单据关系数据。", "WFMultiLangConstants_2", PROJECT);
	}

	public static String getDefaultStateName() {
		return ResManager.loadKDString("正常", "WFMultiLangConstants_3", PROJECT);
	}

	public static String getEnableProcessName() {
		return ResManager.loadKDString("启用流程", "WFMultiLangConstants_4", PROJECT);
	}

	public static String getManualHangUpStateName() {
		return ResManager.loadKDString("人工挂起", "WFMultiLangConstants_5", PROJECT);
	}

	public static String getFlowBillInfo() {
		return ResManager.loadKDString("流程单据信息", "WFMultiLangConstants_6", PROJECT);
	}

	public static String getBillFilterNname() {
		return ResManager.loadKDString("单据过滤", "WFMultiLangConstants_7", PROJECT);
	}

	public static String getProcessNodeNoInfo() {
		return ResManager.loadKDString("流程节点没有信息。", "WFMultiLangConstants_8", PROJECT);
	}

	public static String getUpdating() {
		return ResManager.loadKDString("正在更新(", "WFMultiLangConstants_9", PROJECT);
	}

	public static String getSentEvtInName() {
		return ResManager.loadKDString("进入节点时", "WFMultiLangConstants_10", PROJECT);
	}

	public static String getSentEvtInrejectName() {
		return ResManager.loadKDString("被驳回时", "WFMultiLangConstants_11", PROJECT);
	}

	public static String getSentEvtOutName() {
		return ResManager.loadKDString("离开节点时", "WFMultiLangConstants_12", PROJECT);
	}

	public static String getCoordinateMsgDefaultTip() {
		return ResManager.loadKDString("请协助处理。", "WFMultiLangConstants_13", PROJECT);
	}

	public static String getTipsForUsernameIsNull() {
		return ResManager.loadKDString("用户名称为空。", "WFMultiLangConstants_14", PROJECT);
	}

	public static String getAbandonCauseSuccess() {
		return ResManager.loadKDString("废弃成功。", "WFMultiLangConstants_15", PROJECT);
	}

	public static String getProcInstStratName() {
		return ResManager.loadKDString("流程启动", "WFMultiLangConstants_16", PROJECT);
	}

	public static String getProcInstCompleteName() {
		return ResManager.loadKDString("流程结束", "WFMultiLangConstants_17", PROJECT);
	}

	public static String getProcInstAbanName() {
		// Same default text as getProcessAbandonMsg but under key 18 rather than 21, so each
		// resolves on its own.
		return ResManager.loadKDString("流程终止", "WFMultiLangConstants_18", PROJECT);
	}

	public static String getBillProcInstCompleteName() {
		return ResManager.loadKDString("单据流程结束", "WFMultiLangConstants_19", PROJECT);
	}

	public static String getProcessInstanceDeleteMsg() {
		return ResManager.loadKDString("流程实例删除", "WFMultiLangConstants_20", PROJECT);
	}

	public static String getProcessAbandonMsg() {
		return ResManager.loadKDString("流程终止", "WFMultiLangConstants_21", PROJECT);
	}

	public static String getProcessDeleteMsg() {
		return ResManager.loadKDString("流程删除", "WFMultiLangConstants_22", PROJECT);
	}

	public static ILocaleString getSystem() {
		// For example, getSystem fills zh_CN from key WFMultiLangConstants_23 with its default,
		// zh_TW from the traditional literal, and en_US with System.
		return locale("WFMultiLangConstants_23", "系统", "系統", "System");
	}

	public static String getNodeBillNotNull() {
		return ResManager.loadKDString("节点单据不能为空。", "WFMultiLangConstants_24", PROJECT);
	}

	public static String getBillTaskSourceBillNotNull() {
		return ResManager.loadKDString("单据任务的源单不能为空。", "WFMultiLangConstants_25", PROJECT);
	}

	public static String getParticipantsNameLabel() {
		return ResManager.loadKDString("参与人：", "WFMultiLangConstants_26", PROJECT);
	}

	public static String getTaskSuspendedInfo() {
		return ResManager.loadKDString("任务已挂起，不能处理。", "WFMultiLangConstants_27", PROJECT);
	}

	public static String getDealTodoFail() {
		// One %s slot for the caller to fill.
		return ResManager.loadKDString("处理待办失败：%s", "WFMultiLangConstants_28", PROJECT);
	}

	public static String getBillNotExistTip() {
		return ResManager.loadKDString("单据不存在或已被删除。", "WFMultiLangConstants_29", PROJECT);
	}

	public static String getNoDataSelectedTip() {
		return ResManager.loadKDString("请选择数据。", "WFMultiLangConstants_30", PROJECT);
	}

	public static String getManualPush() {
		return ResManager.loadKDString("手工下推", "WFMultiLangConstants_31", PROJECT);
	}

	public static String getAutoConvert() {
		return ResManager.loadKDString("自动转换", "WFMultiLangConstants_32", PROJECT);
	}

	public static String getViewFlowChartErrorInfo() {
		return ResManager.loadKDString("查看流程图出错：%s", "WFMultiLangConstants_33", PROJECT);
	}

	public static String getNotExistTryRefreshTip() {
		return ResManager.loadKDString("数据不存在，请刷新后重试。", "WFMultiLangConstants_34", PROJECT);
	}

	public static String getNotAdminForOperation() {
		return ResManager.loadKDString("您不是该组织的流程管理员，不能进行此操作。", "WFMultiLangConstants_35", PROJECT);
	}

	public static String getNodePropConfigInitErrorTip() {
		// Two %s slots; the second is shown inside square brackets.
		return ResManager.loadKDString("节点%s[%s]的属性配置初始化失败。", "WFMultiLangConstants_36", PROJECT);
	}

	public static String getSequenceFlowConfigInitErrorTip() {
		// One %s slot, shown inside square brackets.
		return ResManager.loadKDString("连线[%s]的属性配置初始化失败。", "WFMultiLangConstants_37", PROJECT);
	}

	public static String getMessageTypeTodoName() {
		return ResManager.loadKDString("待办", "WFMultiLangConstants_38", PROJECT);
	}

	public static String getMessageTypeNotifyName() {
		return ResManager.loadKDString("通知", "WFMultiLangConstants_39", PROJECT);
	}

	public static ILocaleString getDelegateLocaleString() {
		// Two %s slots in each of the three languages, so the same two arguments format correctly
		// whichever item is chosen.
		return locale("WFMultiLangConstants_40", "%s（委托给%s）", "%s（委託給%s）", "%s (delegated to %s)");
	}

	public static ILocaleString getUserTaskName() {
		return locale("WFMultiLangConstants_41", "人工活动", "人工活動", "User Task");
	}

	public static ILocaleString getParentProcessWithdrawText() {
		return locale("WFMultiLangConstants_42", "父流程撤回", "父流程撤回", "Parent process withdrawn");
	}

	public static ILocaleString getParentProcessJumpText() {
		return locale("WFMultiLangConstants_43", "父流程跳转", "父流程跳轉", "Parent process jumped");
	}

	public static ILocaleString getParentProcessAbortText() {
		return locale("WFMultiLangConstants_44", "父流程终止", "父流程終止", "Parent process terminated");
	}
}
