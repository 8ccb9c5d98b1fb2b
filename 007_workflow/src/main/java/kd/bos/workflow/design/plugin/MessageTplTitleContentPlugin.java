/*
 * Drives a dialog for editing a message title and body, where the user appends placeholders to the
 * text: a field picked in a combo, an expression returned by a modal expression form, or an
 * error-message token. Startup reads the form's custom params to decide which tabs and buttons
 * show, fills the field combo from the entity's metadata, and preloads any existing value. The
 * page cache holds the state that events share: the active tab key, the source flag, the
 * field-to-caption map and the expression sample values. Each insertion goes into the title when
 * the active tab is the title tab or unknown, and into the body otherwise. Confirming sends a map
 * to the parent form and closes the dialog.
 */
package kd.bos.workflow.design.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;

/**
 * Tab selection is listened for so that MSGTABKEY in the page cache always names the tab that
 * insertions should write into.
 */
public class MessageTplTitleContentPlugin extends AbstractFormPlugin implements TabSelectListener {
	protected Log log = LogFactory.getLog(MessageTplTitleContentPlugin.class);
	// 标题文本框
	private static final String TITLE = "title";

	// 标题选项卡
	private static final String MSGTITLE = "msgtitle";

	// 正文内容文本框
	private static final String CONTENT = "content";

	// 正文内容选项卡
	private static final String MSGCONTENT = "msgcontent";

	// 消息配置选项卡
	private static final String MSGTAB = "msgtab";

	// 显示标题
	private static final String SHOWTITLE = "showTitle";

	// 当前Tab
	private static final String MSGTABKEY = "msgtabkey";

	// 传过来的现值
	private static final String VALUE = "value";

	// 插入表达式
	public static final String INSERTEXPRESSION = "insertexpression";

	// 插入字段
	public static final String INSERTFIELD = "insertfield";

	// 确定
	public static final String CONFIRM = "confirm";

	// 取消
	public static final String CANCEL = "cancel";

	// 标识入口的key
	public static final String FROM = "FROM";

	// 字段与字段名称的键值对
	public static final String NUMBERMAPNAME = "numberMapName";

	// 代理状态
	private static final String DELEGATIONSTATE = "delegationstate";

	/**
	 * Page cache key for a JSON map from raw expression text to its sample value, filled in
	 * closedCallBack and returned under "sample" when the title is hidden.
	 */
	public static final String PAGECACHE_SAMPLEMAP = "sampleMap";

	public static final String COSMIC = "cosmic";

	public static final String CUSTOM = "custom";

	public static final String SAMPLE = "sample";

	public static final String EXPRESSION = "expression";

	/**
	 * Custom param key for the entity number, used both to load the combo's fields and to pass on
	 * to the expression form.
	 */
	public static final String ENTITYNUMBERBIG = "entityNumber";

	public static final String INSERTERRORMSG = "inserterrormsg";

	/**
	 * Parent form id under which a missing entity number is tolerated instead of reported to the
	 * user.
	 */
	public static final String EVT_AUTOMSG = "evt_automsg";

	@Override
	public void registerListener(EventObject e) {
		// The field combo is not in this list because its insertions happen through
		// propertyChanged when its value changes.
		addClickListeners(new String[] { CONFIRM, CANCEL, INSERTEXPRESSION, INSERTERRORMSG });
		Tab apptabs = getView().getControl(MSGTAB);
		apptabs.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// A missing showTitle param is treated as false here and in returnData.
		Boolean showTitle = (Boolean) parameter.getCustomParam(SHOWTITLE);

		// 处理标题选项卡的显示
		if (showTitle != null && showTitle) {
			getView().setVisible(Boolean.TRUE, new String[] { MSGTITLE });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { MSGTITLE });
		}

		// 根据notify参数控制插入错误信息按钮的显示
		Boolean flag = (Boolean) parameter.getCustomParam("notify");
		// Without the notify param, the error-message button stays hidden.
		if (flag == null) {
			getView().setVisible(Boolean.FALSE, new String[] { INSERTERRORMSG });
		} else {
			getView().setVisible(flag, new String[] { INSERTERRORMSG });
		}

		// 获取参数
		String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBERBIG);
		// 自定义触发的，且entityNumber 为空
		if (EVT_AUTOMSG.equals(parameter.getParentFormId()) && WfUtils.isEmpty(entityNumber)) {
			// Under the auto-message parent with no entity there are no fields to offer, so for
			// the "custom" type the field combo is hidden and startup carries on.
			String type = (String) parameter.getCustomParam("type");
			if (CUSTOM.equals(type)) {
				getView().setVisible(Boolean.FALSE, new String[] { INSERTFIELD });
			}
		} else if (!EVT_AUTOMSG.equals(parameter.getParentFormId()) && WfUtils.isEmpty(entityNumber)) {
			// 如果参数中为空的话，告知用户
			getView().showTipNotification(
					ResManager.loadKDString("页面参数缺少单据信息。", "MessageTplTitleContentPlugin_2", "bos-wf-formplugin"));
			// Returning here skips the combo, the preloaded value and the default tab, so
			// MSGTABKEY stays unset and later insertions go to the title.
			return;
		}

		// 处理来源的标识
		if (WfUtils.isNotEmptyString(parameter.getCustomParam(FROM))) {
			// The presence of this flag changes the insertion format: with it set, placeholders
			// are appended bare; without it, they get a caption prefix and a "/" separator.
			this.getPageCache().put(FROM, (String) parameter.getCustomParam(FROM));
		}

		// 未传入类型时加载字段下拉列表
		if (WfUtils.isEmptyString(parameter.getCustomParam("type"))) {
			// 如果单据为空
			if (WfUtils.isEmptyString(entityNumber)) {
				log.error(String.format("单据主题参数出错--参数为空！ %s %s", "WfLightBillSubjectPlugin", ENTITYNUMBERBIG));
			} else {
				setFieldComboItems(entityNumber);
			}
		} else if (WfUtils.isNotEmptyString(entityNumber)) {
			// 设置下拉框的值
			setFieldComboItems(entityNumber);
		}

		// 设置现值--标题和正文
		if (WfUtils.isNotEmptyString(parameter.getCustomParam(VALUE))) {
			// With the title shown, VALUE is expected to be JSON such as
			// {"title":"A","content":"B"}; if parsing fails, the whole string goes into content.
			if (showTitle != null && showTitle) {
				Object value = parameter.getCustomParam(VALUE);
				try {
					Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
					getModel().setValue(CONTENT, mapData.get("content"));
					getModel().setValue(TITLE, mapData.get("title"));

				} catch (Exception ex) {
					// 可能只有正文信息，兼容当前逻辑不进行报错，直接赋值给content
					getModel().setValue(CONTENT, value);
				}
			} else {
				getModel().setValue(CONTENT, parameter.getCustomParam(VALUE));
			}

		}

		// 设置默认的选项卡
		Tab msgtab = getView().getControl(MSGTAB);
		// The cache key is set to match the active tab, so the first insertion targets the body.
		msgtab.activeTab(MSGCONTENT);
		getPageCache().put(MSGTABKEY, MSGCONTENT);
	}

	/**
	 * 设置字段的下拉列表
	 * 
	 * @param entityNumber
	 *            单据标识
	 * 
	 */
	protected void setFieldComboItems(String entityNumber) {
		// 以字段名称和字段Code作为键值对
		Map<String, String> numberMapName = new HashMap<>();

		// 获取当前单据的所有字段
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// Walks every field of the entity and turns the eligible ones into combo items, keyed by
		// field name and captioned with the display name.
		Iterator<IDataEntityProperty> iter = entityType.getAllFields().values().iterator();
		List<ComboItem> items = new ArrayList<ComboItem>();

		// 从当前单据中取出所有字段
		while (iter.hasNext()) {
			ComboItem item = new ComboItem();
			IDataEntityProperty fieldProp = iter.next();
			// Fields without an alias are left out of the combo.
			if (WfUtils.isEmpty(fieldProp.getAlias())) {
				continue;
			}
			if (entityNumber.equals("wf_hitaskinst") && DELEGATIONSTATE.equals(fieldProp.getName())) {
				continue;
			}
			// Keeps field handles whose parent has an empty name or the entity's own name, so
			// fields that belong to another parent are dropped.
			if (fieldProp instanceof IFieldHandle && (!WfUtils.isNotEmpty(fieldProp.getParent().getName())
					|| entityNumber.equals(fieldProp.getParent().getName()))) {
				if (!(fieldProp instanceof MulBasedataProp)) {
					// Basedata and attachment fields are skipped too, as multi-basedata fields are.
					if (!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)) {
						item.setValue(fieldProp.getName());
						item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
						// The name-to-caption pair is what propertyChanged uses to write
						// "Caption：{name}".
						numberMapName.put(item.getValue(), item.getCaption().toString());
						items.add(item);
					}
				}
			}
		}

		ComboEdit fieldCombo = (ComboEdit) getControl(INSERTFIELD);
		// 将键值绑数据保存到缓存中
		this.getPageCache().put(NUMBERMAPNAME, SerializationUtils.toJsonString(numberMapName));
		fieldCombo.setComboItems(items);
	}

	@Override
	public void click(EventObject evt) {
		// The key is lower-cased so it matches the lower-case constants.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();

		// 插入表达式
		if (key.equals(INSERTEXPRESSION)) {
			this.showExpressionForm();
			// 确定
		} else if (CONFIRM.equals(key)) {
			// 清除缓存
			this.getPageCache().remove(FROM);

			FormShowParameter showParameter = getView().getFormShowParameter();
			String operationSource = (String) showParameter.getCustomParam("operationSource");
			if (operationSource != null) {
				// Body text is required only for these two operation sources; others may confirm
				// with an empty body.
				if ("flowNode".equals(operationSource) || "flowNodeTimeLimit".equals(operationSource)) {
					if (WfUtils.isEmptyString(getModel().getValue(CONTENT))) {
						getView().showTipNotification(
								ResManager.loadKDString("请录入正文内容。", "MessageTplTitleContentPlugin_0", "bos-wf-formplugin"));
						return;
					}
				}
			}

			String channle = (String) showParameter.getCustomParam("channel");
			if (WfUtils.isNotEmpty(channle) && "sms".equals(channle)) {
				String message = ResManager.loadKDString("正文内容长度如果超过450字符，短信渠道将无法推送消息，失败信息可在消息日志中查看。请确定是否继续？", "MessageTplTitleContentPlugin_1", "bos-wf-formplugin");
				// For the SMS channel the data is not returned here; returnData runs later from
				// confirmCallBack.
				getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("smsContentSizeCallBack"));
			} else {
				returnData();
			}
			// 取消
		} else if (CANCEL.equals(key)) {
			// 清除缓存
			this.getPageCache().remove(FROM);

			// 关闭窗口
			getView().close();
			// 插入错误变量
		} else if (INSERTERRORMSG.equals(key)) {
			// Appends "{errmsg}" straight to the active text, with no caption, separator or length
			// cap: for example, a title of "Fail" becomes "Fail{errmsg}".
			String msgTabKey = this.getPageCache().get(MSGTABKEY);
			Object content = getModel().getValue(CONTENT);
			if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
				content = getModel().getValue(TITLE);
			}
			content = (WfUtils.isNotEmptyString(content)) ? content : "";
			// 创建字段表达式
			String fieldValue = "{errmsg}";
			content = content + fieldValue;

			if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
				// 设置标题到文本框
				getModel().setValue(TITLE, content);
			} else {
				// 设置正文到文本框
				getModel().setValue(CONTENT, content);
			}
		}
	}

	/**
	 * 获取并设置返回数据
	 */
	private void returnData() {
		// With the title shown, blank title or content is left out of the map as a missing key;
		// without the title, content goes under "customSubject" with the cached sample JSON, which
		// is null if no sample was stored.
		Map<String, Object> returnData = new HashMap<>();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Boolean showTitle = (Boolean) showParameter.getCustomParam(SHOWTITLE);
		if (showTitle != null && showTitle) {

			if (StringUtils.isNotBlank(getModel().getValue(TITLE))) {
				returnData.put(TITLE, getModel().getValue(TITLE));
			}

			if (StringUtils.isNotBlank(getModel().getValue(CONTENT))) {
				returnData.put(CONTENT, getModel().getValue(CONTENT));
			}

		} else {
			returnData.put("customSubject", getModel().getValue(CONTENT));
			returnData.put(SAMPLE, this.getPageCache().get(PAGECACHE_SAMPLEMAP));
		}
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	/**
	 * 弹出表达式的窗口
	 * 
	 */
	protected void showExpressionForm() {
		// 获取传递过来的参数
		FormShowParameter showParameter = getView().getFormShowParameter();
		String modelJson = (String) showParameter.getCustomParam("modelJson");
		String entityNumber = (String) showParameter.getCustomParam(ENTITYNUMBERBIG);
		String comeFrom = (String) showParameter.getCustomParam(FROM);

		// 组装表达式窗口的参数
		final Map<String, Object> content = new HashMap<>();
		// ruleType defaults to skip; when the FROM param is "MSG", it becomes sequenceFlow, or
		// "EventConfig" plus the event number for the cosmic and custom types.
		content.put("bpmnModel", modelJson);
		content.put("entityNumber", entityNumber);
		content.put("ruleType", ConditionalRuleType.skip);
		content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
		// 如果是消息窗口传入的
		if (WfUtils.isNotEmpty(comeFrom) && "MSG".equals(comeFrom)) {
			String type = (String) showParameter.getCustomParam("type");
			if (!COSMIC.equals(type) && !CUSTOM.equals(type)) {
				content.put("ruleType", ConditionalRuleType.sequenceFlow);
			} else {
				// 类型为事件表达式
				content.put("ruleType", "EventConfig");
				content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
			}

		}

		// 设置弹出窗口窗口信息
		FormShowParameter parameter = new FormShowParameter();
		// The callback id INSERTEXPRESSION routes the form's return data into closedCallBack.
		parameter.setCloseCallBack(new CloseCallBack(this, INSERTEXPRESSION));
		// 设置要加载的表单
		parameter.setFormId("wf_valueexpression");
		// 以模态方式显示
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(content);
		parameter.setHasRight(true);
		parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		// 如果为插入表达式
		if (INSERTEXPRESSION.equals(key)) {
			Object returnObj = closedCallBackEvent.getReturnData();
			Map<String, Object> returnMap = (Map<String, Object>) returnObj;
			// 如果成功获取
			if ((returnMap != null) && (!WfUtils.isNullObject(returnMap.get(EXPRESSION)))
					&& (WfUtils.isNotEmptyString(returnMap.get("prop")))) {
				// Only runs when the returned map has an expression and a non-empty "prop" JSON
				// string, which holds name, fullName and sample.
				Map<String, String> propMap = (Map<String, String>) SerializationUtils.fromJsonString(returnMap.get("prop").toString(), Map.class);
				Object content = getModel().getValue(CONTENT);
				String msgTabKey = this.getPageCache().get(MSGTABKEY);
				if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
					content = getModel().getValue(TITLE);
				}
				content = (WfUtils.isNotEmptyString(content)) ? content : "";
				// 创建表达式
				String expression = "{" + returnMap.get(EXPRESSION) + "}";

				// 未标识来源时，附加字段名称并保存表达式的试算值
				if (WfUtils.isEmpty(this.getPageCache().get(FROM)) && WfUtils.isNotEmpty(propMap.get("name"))) {
					// fullName is preferred over name. For example, content "Amount：{a}",
					// expression "b" and name "Buyer" give "Amount：{a}/Buyer：{b}".
					String propName = (WfUtils.isEmpty(propMap.get("fullName"))) ? propMap.get("name") : propMap.get("fullName");
					expression = propName + "：" + expression;
					if (WfUtils.isNotEmptyString(propMap.get(SAMPLE))) {
						Map<String, String> sampleMap = (WfUtils.isNotEmpty(this.getPageCache().get(PAGECACHE_SAMPLEMAP)))
								? (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(PAGECACHE_SAMPLEMAP),
										Map.class)
								: new HashMap<String, String>();
						// Samples are keyed by the expression text without braces, and the map is
						// re-read from the cache so that earlier entries are kept.
						sampleMap.put(returnMap.get(EXPRESSION).toString(), propMap.get(SAMPLE));
						this.getPageCache().put(PAGECACHE_SAMPLEMAP, SerializationUtils.toJsonString(sampleMap));
					}
					if (WfUtils.isNotEmptyString(content)) {
						expression = "/" + expression;
					}
				}

				content = content + expression;

				// 限制内容长度不超过255
				if ("wf_autocoordinatemsg".equals(this.getView().getEntityId()) && content.toString().length() > 255) {
					content = content.toString().subSequence(0, 255);
				}

				if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
					// 设置标题到文本框
					getModel().setValue(TITLE, content);
				} else {
					// 设置正文到文本框
					getModel().setValue(CONTENT, content);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Data is returned only when the SMS length warning is answered with Yes.
		if (MessageBoxResult.Yes.equals(result) && "smsContentSizeCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
			returnData();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName().toLowerCase();

		// 如果是插入字段下拉框的值发生了变化
		if (INSERTFIELD.endsWith(propertyName)) {
			// Clearing the combo in tabSelected also comes through here with an empty value, which
			// this check ignores.
			Object fieldObj = getModel().getValue(INSERTFIELD);
			if (WfUtils.isNotEmptyString(fieldObj)) {
				Object content = getModel().getValue(CONTENT);
				String msgTabKey = this.getPageCache().get(MSGTABKEY);
				if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
					content = getModel().getValue(TITLE);
				}
				content = (WfUtils.isNotEmptyString(content)) ? content : "";
				// 创建字段表达式
				String fieldValue = "{" + fieldObj + "}";

				// 创建自定义主题与字段name的关系
				if (WfUtils.isEmpty(this.getPageCache().get(FROM))) {
					String numberMapNameStr = this.getPageCache().get(NUMBERMAPNAME);
					if (WfUtils.isNotEmpty(numberMapNameStr)) {
						Map<String, String> numberMapName = (Map<String, String>) SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
						String name = numberMapName.get(fieldObj);
						// For example, field "billno" with caption "Bill No" and an empty title
						// gives "Bill No：{billno}"; with no cached map, only "{billno}" is
						// appended.
						fieldValue = name + "：" + fieldValue;
					}
					if (WfUtils.isNotEmptyString(content)) {
						fieldValue = "/" + fieldValue;
					}
				}

				content = content + fieldValue;

				// 限制内容长度不超过255
				if ("wf_autocoordinatemsg".equals(this.getView().getEntityId()) && content.toString().length() > 255) {
					content = content.toString().subSequence(0, 255);
				}
				if (msgTabKey == null || MSGTITLE.equalsIgnoreCase(msgTabKey)) {
					// 设置标题到文本框
					getModel().setValue(TITLE, content);
				} else {
					// 设置正文到文本框
					getModel().setValue(CONTENT, content);
				}
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		String msgTabKey = event.getTabKey();
		// The combo is reset on each tab switch so the same field can be picked again for the
		// other tab, since insertion only happens when the value changes.
		getPageCache().put(MSGTABKEY, msgTabKey);
		// 重置
		getModel().setValue(INSERTFIELD, null);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Drops the tab key so it does not carry over into a later opening of this page.
		getPageCache().remove(MSGTABKEY);
	}

}
