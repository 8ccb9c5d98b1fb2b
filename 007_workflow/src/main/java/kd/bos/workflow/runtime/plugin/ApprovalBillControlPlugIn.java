/*
 * Adjusts a bill page opened from the workflow so that its fields, buttons and toolbars match the
 * workflow's page settings for the current node. After data binding it reads custom show
 * parameters and asks the workflow repository service for page attribute configs. With no configs
 * it falls back to the to-handle and initiated-by-me flags. Otherwise it walks each config,
 * resolving dotted field numbers to their last segment, and hides, shows or unlocks the matching
 * control. Toolbar visibility is collected during the walk and applied after it, and the
 * blacklisted fields are hidden last on every path.
 */
package kd.bos.workflow.runtime.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.taskcenter.plugin.BillPageAttributeConfigPlugin;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

public class ApprovalBillControlPlugIn extends AbstractBillPlugIn {
	private static final Log logger = LogFactory
			.getLog(ApprovalBillControlPlugIn.class);

	public static final String PLUGIN_NAME = "kd.bos.workflow.runtime.plugin.ApprovalBillControlPlugIn";
	public static final String PROCESSDEFINITIONID = "processDefinitionId";
	public static final String PROCESSINSTANCEID = "processInstanceId";
	public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
	public static final String FORMKEY = "formkey";
	public static final String BUSINESSKEY = "businessKey";
	public static final String ONLYVIEW = "onlyView";
	public static final String PCSHOW = "pcShow";
	public static final String VIEWBILL = "VIEWBILL";
	public static final String ISTOAPPLYORAPPLYED = "istoapplyorapplyed";
	public static final String TASKID = "taskid";
	/** 流程中心消息中发送消息 **/
	public static final String FROMMSGCENTER = "fromMsgCenter";
	/**待办 **/
	public static final String ISTOHANDLE = "istohandle";

	public static final String SHOWBILLBTNSWHENTOAPPLYORAPPLYED = "showBillBtnsWhenToApplyOrApplyed";  // 我发起的，显示表单按钮

	/**
	 * Filled lazily by getClientViewProxy and reused for column property calls on entry grids.
	 */
	private IClientViewProxy clientViewProxy = null;

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		BillView billView = ((BillView) this.getView());
		Boolean viewbill = (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.VIEWBILL);
		Boolean msgCenter = (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.FROMMSGCENTER);

		// 从工作流中心"全部流程"查看详情
		if (viewbill != null && viewbill.booleanValue() && (null != msgCenter && !msgCenter.booleanValue())) {
			ApprovalPluginUtil.hideBillControls(billView);
			// 设置用户黑名单中单据字段显示
			setNotVisibleForBlackControl(billView);
			return;
		}
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		Long processDefinitionId = (Long) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.PROCESSDEFINITIONID);
		Long processInstanceId = (Long) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.PROCESSINSTANCEID);
		String taskDefinitionKey = (String) formShowParameter
				.getCustomParam(ApprovalBillControlPlugIn.TASKDEFINITIONKEY);
		String businessKey = (String) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.BUSINESSKEY);
		String formkey = (String) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.FORMKEY);
		Boolean onlyView = (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.ONLYVIEW);
		Boolean pcShow = (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.PCSHOW);
		// Configs are looked up by business key, process definition, instance, node key, form key
		// and the pcShow flag, which may be null if the parameter was not passed.
		List<BillPageAttributeConfigEntity> attributeConfigs = wfService.getRepositoryService().getPageAttrCfg(
				businessKey, processDefinitionId, processInstanceId, taskDefinitionKey, formkey, pcShow);

		// 流程平台没有配置时，按是否待办或我发起的处理单据按钮
		if (null == attributeConfigs || 0 == attributeConfigs.size()) {
			// A missing flag counts as false, so a page with neither flag gets all bill controls
			// hidden.
			Boolean isToHandle = formShowParameter.getCustomParam(ApprovalBillControlPlugIn.ISTOHANDLE) == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.ISTOHANDLE);
			Boolean isToapplyOrApplyed = formShowParameter.getCustomParam(ApprovalBillControlPlugIn.ISTOAPPLYORAPPLYED) == null ? Boolean.FALSE : (Boolean) formShowParameter.getCustomParam(ApprovalBillControlPlugIn.ISTOAPPLYORAPPLYED);
			if(!isToapplyOrApplyed && !isToHandle){
				ApprovalPluginUtil.hideBillControls(billView);
			} else {
				// 隐藏新增、复制、下推按钮
				setNotVisibleForNewAndCopy(billView, formkey);
				// 非待办时，处理单据按钮的显示
				if(!isToHandle) {
					// The value is read as a String and parsed, so only a "true" text value (any
					// case) selects the two-argument hide call.
					boolean showBillBtnsWhenToApplyOrApplyed =
							formShowParameter.getCustomParam(ApprovalBillControlPlugIn.SHOWBILLBTNSWHENTOAPPLYORAPPLYED) == null ? false:
									Boolean.parseBoolean( (String)formShowParameter.getCustomParam(ApprovalBillControlPlugIn.SHOWBILLBTNSWHENTOAPPLYORAPPLYED));
					if (showBillBtnsWhenToApplyOrApplyed) {
						ApprovalPluginUtil.hideBillControls(billView, true);
					}else{
						ApprovalPluginUtil.hideBillControls(billView);
					}
				}
			}
		} else {
			Control control = null;
			Integer subLastIndex = null;
			Boolean isHide = null;
			boolean isButtonSeted = false;// 没有配置单据按钮时，隐藏所有按钮
			// Maps toolbar key to hidden state; a toolbar stays visible if any config for it is
			// not hidden, whatever the order of configs.
			Map<String, Boolean> toolBarHide = new HashMap<String, Boolean>();
			String controlKey = null;
			// Starts true but is overwritten on each read from the map below.
			Boolean toolbarHidden = true;
			for (BillPageAttributeConfigEntity cfg : attributeConfigs) {
				WfUtils.requireNonNull(cfg);
				// onlyView forces every configured control hidden here, even when the config
				// itself shows it.
				isHide = cfg.isHide() || onlyView;
				String fieldNumber = cfg.getFieldnumber();
				WfUtils.requireNonNull(fieldNumber);
				// A dotted number names a control inside a container. For
				// "entryentity.advcontoolbarap", lastIndexOf gives 11, so the control key is
				// "advcontoolbarap" and the container prefix is "entryentity".
				if (fieldNumber.indexOf('.') > -1) {
					subLastIndex = fieldNumber.lastIndexOf('.');
					String subFieldNumber = fieldNumber.substring(
							subLastIndex + 1, fieldNumber.length());
					control = getControl(subFieldNumber);
					if (Toolbar.class.isInstance(control)) {
						controlKey = control.getKey();
						if (isHide) {
							toolbarHidden = toolBarHide.get(controlKey);
							// For hide, show, hide on one toolbar, the first hide stores true, the
							// show stores false, and the last hide finds false and leaves it, so
							// the toolbar ends visible.
							if (toolbarHidden == null || toolbarHidden) {
								toolBarHide.put(controlKey, true);
							}
						} else {
							toolBarHide.put(controlKey, false);
						}
						// The container prefix is toggled at once; the toolbar itself is only
						// toggled after the loop.
						billView.setVisible(!isHide, new String[] { fieldNumber
								.substring(0, subLastIndex) });
						isButtonSeted = true;
					} else if (Button.class.isInstance(control)) {
						String entryKey = fieldNumber.substring(0, subLastIndex);
						// Buttons inside a card entry repeat per card, so they go through the
						// card-entry helper instead of a plain setVisible on the view.
						if (CardEntry.class.isInstance(getControl(entryKey))) {
							// An exact Button is shown or hidden; Label and Image subclasses are
							// only ever made visible; other Button subclasses are left as they
							// are.
							if (control.getClass().equals(Button.class)) {
								ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), entryKey,
										!isHide, subFieldNumber);
							} else if ((control instanceof Label
									|| control instanceof Image) && !isHide) {
								ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), entryKey,
								!(isHide), subFieldNumber);
							}
						} else {
							setVisibleForButtonType(billView, control, isHide, subFieldNumber);
						}

						isButtonSeted = true;
					} else {
						// Anything not a toolbar or button is treated as a field. Fields bound to
						// an entry go through the FieldEdit branch of changeCtrlState, and header
						// fields go through the view.
						FieldEdit ctrl = (FieldEdit) control;
						if (ctrl != null && ctrl.getEntryKey() != null) {
							changeCtrlState(ctrl, subFieldNumber, cfg, onlyView);
						} else {
							changeCtrlState(billView, subFieldNumber, cfg,
									onlyView);
						}
					}
				} else {
					// Without a dot the number is used whole as the control key.
					control = getControl(fieldNumber);
					if (Button.class.isInstance(control)) {
						isButtonSeted = true;
						setVisibleForButtonType(billView, control, isHide, fieldNumber);
					} else {
						changeCtrlState(billView, fieldNumber, cfg, onlyView);
					}
				}
			}
			// Applied only after every config is seen, so a later hide cannot undo an earlier show
			// of the same toolbar.
			if (toolBarHide.size() > 0) {
				Set<Map.Entry<String, Boolean>> entrySet = toolBarHide.entrySet();
				Iterator<Map.Entry<String, Boolean>> ite = entrySet.iterator();
				Map.Entry<String, Boolean> entry = null;
				while (ite.hasNext()) {
					entry = ite.next();
					billView.setVisible(!(entry.getValue()),
							new String[] { entry.getKey() });
				}
			}
			// If no config touched a button or toolbar, all bill controls are hidden.
			if (!isButtonSeted) {
				ApprovalPluginUtil.hideBillControls(billView);
			}
		}
		// 设置用户黑名单中单据字段显示
		setNotVisibleForBlackControl(billView);
	}

	/**
	 * Only an exact Button or Vector class is toggled both ways. Label or Image subclasses are
	 * shown when not hidden and left untouched when hidden, and other subclasses are not changed.
	 */
	private void setVisibleForButtonType(BillView billView, Control control, Boolean isHide, String fieldNumber){
		if (control.getClass().equals(Button.class)
				|| control.getClass().equals(Vector.class)) {
			billView.setVisible(!isHide, new String[] { fieldNumber });
		} else if ((control instanceof Label
				|| control instanceof Image) && !isHide) {
			billView.setVisible(Boolean.TRUE, new String[] { fieldNumber });
		}
	}
	/**
	 * ctrl is either the whole view (header fields) or a FieldEdit in an entry. Each control is
	 * unlocked before it is enabled, since enabling alone is done only after the "l" property is
	 * reset.
	 */
	private void changeCtrlState(Object ctrl, String fieldNumber,
								 BillPageAttributeConfigEntity cfg, Boolean onlyView) {
		// onlyView blocks editing, but hiding follows the config alone.
		boolean isModify = cfg.isModify() && !onlyView;
		boolean isHide = cfg.isHide();
		if (ctrl instanceof IFormView) {
			IFormView formView = (IFormView) ctrl;
			if (isModify) {
				unlockFirst(fieldNumber, null);
				formView.setEnable(true, new String[] { fieldNumber });
			}

			if (isHide) {
				formView.setVisible(false, new String[] { fieldNumber });
			}
		} else if (ctrl instanceof FieldEdit) {
			FieldEdit fieldEdit = (FieldEdit) ctrl;
			String entryKey = fieldEdit.getEntryKey();
			Control entryControl = getControl(entryKey);
			// Exact class match, so only these three grid types take the grid path; card entries
			// are handled below.
			if (entryControl.getClass().equals(EntryGrid.class)
					|| entryControl.getClass().equals(SubEntryGrid.class)
					|| entryControl.getClass().equals(TreeEntryGrid.class)) {
				if (isModify) {
					unlockFirst(fieldNumber, fieldEdit.getEntryKey());
					// 设置可编辑
					fieldEdit.setEnable(fieldNumber, true, -1);
				}
				if (isHide) {
					fieldEdit.setVisible(fieldNumber, false);
				}
			}
			if (CardEntry.class.isInstance(entryControl)) {
				// Card-entry fields are unlocked but not explicitly enabled here.
				if (isModify) {
					unlockFirst(fieldNumber, null);
				}
				if (isHide) {
					ApprovalPluginUtil.setControlVisibleForCardEntry(this.getView(), entryKey, false,
							fieldNumber);
				}
			}
		}
	}

	/**
	 * With no entry key the field's "l" metadata property is set to 0 on the view; for grid
	 * columns the same property is sent to the entry control through the client proxy's setColProp
	 * method.
	 */
	private void unlockFirst(String field, String entryKey) {
		if (WfUtils.isEmpty(entryKey)) {
			Map<String, Object> prop = new HashMap<String, Object>(1);
			prop.put("l", 0);
			getView().updateControlMetadata(field, prop);
		} else {
			getClientViewProxy().invokeControlMethod(entryKey, "setColProp",
					new Object[] { field, "l", 0 });
		}
	}

	private IClientViewProxy getClientViewProxy() {
		if (clientViewProxy == null) {
			clientViewProxy = this.getView().getService(
					IClientViewProxy.class);
		}
		return clientViewProxy;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Before an unsubmit runs, the show parameter's status value is set to 1.
		if (args.getSource() instanceof UnSubmit) {
			this.getView().getFormShowParameter().setStatusValue(1);
		}
	}

	/**
	 * 不显示用户黑名单中单据字段
	 * 
	 * @param billView
	 *            单据视图
	 */
	private void setNotVisibleForBlackControl(BillView billView) {
		// Runs on both the early-return path and the normal path of afterBindData.
		String[] blackControlCodes = BillPageAttributeConfigPlugin.getBlackControlCodes();
		for (int i = 0; i < blackControlCodes.length; i++) {
			String bFieldNumber = blackControlCodes[i];
			billView.setVisible(false, new String[] { bFieldNumber });
		}
	}

	/**
	 * 隐藏新增、复制、下推按钮
	 * 
	 * @param billView
	 *            单据视图
	 * @param formkey
	 *            单据FormNumber
	 */

	private void setNotVisibleForNewAndCopy(BillView billView, String formkey) {
		// Nothing happens for an empty form key or a null view, and the method returns early when
		// the form number has no metadata id.
		if (!WfUtils.isEmpty(formkey) && null != billView) {
			try {
				String id = MetadataDao.getIdByNumber(formkey, MetaCategory.Form);
				if (WfUtils.isEmpty(id)) {
					return;
				}
				FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(id,
						MetaCategory.Form);
				if (null != formMetadata && WfUtils.isNotEmptyForCollection(formMetadata.getItems())) {
					List<ControlAp<?>> li = formMetadata.getItems();
					for (ControlAp<?> controlAp : li) {
						Class<?> clazz = controlAp.getClass();
						// Only these exact toolbar and button metadata classes are inspected; each
						// one's created control is read for its "opk" operation key.
						if ((BarItemAp.class.equals(clazz)
								|| MBarItemAp.class.equals(clazz)
								|| AdvConBarItemAp.class.equals(clazz)
								|| ButtonAp.class.equals(clazz))
								&& null != controlAp.createControl()) {
							String operationKey = (String) controlAp.createControl().get("opk");
							// Operation keys are compared ignoring case, so "New" and "NEW" are
							// hidden too.
							if ("new".equalsIgnoreCase(operationKey)
									|| "copy".equalsIgnoreCase(operationKey)
									|| "push".equalsIgnoreCase(operationKey)) {
								String key = controlAp.getKey();
								billView.setVisible(Boolean.FALSE, new String[] { key });
							}
						}
					}
				}
			} catch(Exception e) {
				// Errors are logged and swallowed so that a metadata failure does not stop the
				// page from opening.
				logger.error("setNotVisibleForNewAndCopy error:" + WfUtils.getExceptionStacktrace(e));
			}
		}
	}
}
