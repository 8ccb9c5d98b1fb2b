/*
 * Backs the list of workflow models, filtered to the audit-flow type and the user's organisations,
 * and runs its toolbar actions: copy, open in the designer, delete, publish, discard and restore,
 * change category, export as a zip or SQL script, and import. Most actions check one permission
 * for the current user, read the selected rows, then either act at once or open a modal form or
 * confirm box. closedCallBack and confirmCallBack route that form's reply by action id and finish
 * the work. Page-cache entries and two instance fields carry state between these requests.
 */
package kd.bos.workflow.design.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.bos.workflow.design.util.DesignerPluginUtil;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.design.util.WFModelManagerUtil;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.validator.impl.BpmnModelValidator;

import org.apache.commons.io.FilenameUtils;

/**
 * 
 * 流程模型管理
 * 
 */
public class WorkflowModelManagePlugin extends AbstractListPlugin implements ClickListener, IConfirmCallBack {
	
	/**
	 * Static logger used by most error paths; the instance field log further down is used only by
	 * deleteFile.
	 */
	protected static Log logger = LogFactory.getLog(WorkflowModelManagePlugin.class);

	private static final String KEY = "key";
	private static final String NAME = "name";
	private static final String MESSAGE = "message";
	private static final String VERSION = "version";
	private static final String NUMBER = "number";
	private static final String WF_MODEL = "wf_model";
	private static final String DUPLICATE = "duplicate";
	private static final String BTN_IMPORTJSON = "importjson";
	private static final String EXPORT_JSON = "exportJson";
	private static final String BAR_EXPORTSQL = "barexportsql";
	private static final String BAREXIT = "barexit";
	private static final String BAR_REFRESH = "barrefresh";
	private static final String BAR_PUBLISH = "barpublish";
	private static final String BAR_ADDNEW = "baraddnew";
	private static final String BAR_DELETE = "bardelete";
	private static final String BAR_EDIT = "baredit";
	private static final String BAR_IMPORT_MODEL = "barimportmodel";
	private static final String BAR_EXPORT_MODEL = "barexportmodel";
	private static final String PROCATEGORY = "procategory";
	private static final String DISCARD = "discard";
	private static final String START = "start";
	private static final String ID = "id";
	private static final String OK = "ok";
	protected static final String OPERATE_NEW = "new";

	private static final String MODEL_ID = "modelId";
	private static final String MODEL_ID_ARR = "modelIdArr";
	private static final String MODEL_DELETE_CALL_BACK = "modelDeleteCallBack";
	private static final String MODEL_PUBLISH_ALL_CALL_BACK = "modelPublishAllCallBack";
	private static final String MODEL_PUBLISH_CALL_BACK = "modelPublishCallBack";
	private static final String MODEL_WINDOW_CLOSE = "modelWindowClose";

	private static final String WF_IMPORT = "wf_import";
	private static final String WF_MODEL_WIZARD = "wf_modelwizard";
	private static final String WF_MODEL_WIZARD_DUPLICATE = "wf_modelwizardduplicate";

	/**
	 * Form shown to confirm publishing a single model; it receives one map of id, name, number and
	 * version.
	 */
	private static final String publishConfirmFormId = "wf_modeldeploymentconfirm";// 发布确认页面
	/**
	 * Form shown to confirm publishing several models at once; it receives a list of such maps.
	 */
	private static final String publishConfirmAllFormId = "wf_modelsdeployment";// 全部发布

	private static final String WF_MODIFYEXPORTFILENAME ="wf_modifyexportfilename";// 导出流程名称自定义
	/**
	 * Page-cache key under which openDesignerForm keeps a JSON map from model id to the page id of
	 * its open designer; beforeClosed removes it.
	 */
	private final String OPENED_DESIGNER_IDS = "designer_ids";
	
	/**
	 * Grows by one file path plus a "\n\r" separator each time saveFile writes a script;
	 * exportModelSQL shows the whole text in its success message.
	 */
	private String exportFilePaths = "";
	/**
	 * Quote character wrapped around every non-null value in the generated INSERT statements.
	 */
	private char apostrophe = '\'';
	/**
	 * Set to false by createSQL or saveFile when a script cannot be produced; exportModelSQL shows
	 * its success message only while this is true.
	 */
	private boolean isSucessExport = true;
	
	/**
	 * Same field name as KEY; used to read the process key of each record checked in
	 * deleteModelConfirm.
	 */
	private final String FIELD_KEY ="key";
	
	/**
	 * Fragments of the generated SQL script: DOCUMENTLINE frames each table's heading, and ENDLINE
	 * closes a quoted fid or fpkid literal and its statement.
	 */
	private static final String SELECT = "SELECT ";
	private static final String DELETEFROM = "  DELETE FROM ";
	private static final String GEBYTEARRAY = "t_wf_gebytearray";
	private static final String GEBYTEARRAY_L = "t_wf_gebytearray_l";
	private static final String DOCUMENTLINE = "-- ----------------------------\n\r";
	private static final String ENDLINE = "';\n\r";
	
	private Log log = LogFactory.getLog(getClass());
	
	/**
	 * Sorts the list by modification date, newest first, before any data is shown.
	 */
	@Override
	public void initialize() {
		super.initialize();
		BillList list = ((BillList) this.getView().getControl("billlistap"));
		list.setOrderBy("modifydate desc");
	}
	
	/**
	 * Restricts the list to models whose type is AuditFlow; the method is protected, so a subclass
	 * may replace this condition.
	 */
	protected void setDefaultFilter(SetFilterEvent e){
		e.getQFilters().add(new QFilter("type", "=", ModelType.AuditFlow.name()));
	}

	/**
	 * The base filters come first, then the model-type condition, then the organisation filter
	 * that WfAdminUtil adds for the wf_model entity.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		setDefaultFilter(e);
		WfAdminUtil.addWfOrgFilter(e, WF_MODEL);
	}
	
	/**
	 * Does nothing when the workflow-service check fails; otherwise it lets the default handling
	 * run and then opens the designer for the clicked row.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
			return;
		}
		super.listRowDoubleClick(evt);
		openDesginerUseRowDoubleClick(evt);
	}

	/**
	 * After the base click handling, the discard and restore buttons are re-enabled to match the
	 * clicked record.
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		disableButton();
	}
	
	/**
	 * 根据选中流程的废弃状态设置启用、废弃按钮是否可用
	 */
	private void disableButton(){
		ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
		if (selectedRows.size() > 0) {
			Long pkid = (Long) selectedRows.get(0).getPrimaryKeyValue();
			QFilter filter1 = new QFilter("id", "=", pkid);
			QFilter[] qFilter = new QFilter[] { filter1 };
			// Loads just the discard field of that single record by id.
			DynamicObject[] results = BusinessDataServiceHelper.load(WF_MODEL, DISCARD, qFilter);
			if (results.length > 0) {
				if (results[0].getBoolean(DISCARD)) {
					this.getView().setEnable(Boolean.TRUE, new String[] { START });
					this.getView().setEnable(Boolean.FALSE, new String[] { DISCARD });
				} else {
					this.getView().setEnable(Boolean.FALSE, new String[] { START });
					this.getView().setEnable(Boolean.TRUE, new String[] { DISCARD });
				}
			}
		}
	}

	/**
	 * Hides add, edit and delete when the current language is not zh_CN, and always hides the
	 * "moelexit" control.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (!Lang.get().equals(Lang.zh_CN)){
			this.getView().setVisible(false,BAR_ADDNEW,BAR_EDIT,BAR_DELETE);
		}
		PluginUtil.setControlInvisible(getView(),"moelexit");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The user id arrives as a string in the request context and is parsed to the long that
		// WfAdminUtil expects.
		long userId = Long.parseLong(RequestContext.get().getUserId());
        // When controlBtnByAdmin returns true for this user, every editing, publishing, export,
        // import, category and discard/restore button is disabled together.
        if (WfAdminUtil.controlBtnByAdmin(userId)){
        	this.getView().setEnable(false, BAR_ADDNEW,DUPLICATE,BAR_EDIT,BAR_DELETE,
        			BAR_PUBLISH,"export",EXPORT_JSON,BAR_EXPORTSQL,BAR_IMPORT_MODEL,
        			BAR_EXPORT_MODEL,PROCATEGORY,DISCARD,START);
        }
	}
	
	/**
	 * Action ids match the CloseCallBack set in openModelWindow, showConfirmWindow, showImportForm
	 * and exportModel, so each modal form's reply lands in its own case.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		switch (e.getActionId()) {
		case MODEL_WINDOW_CLOSE:
			refresh();
			break;
		case MODEL_PUBLISH_CALL_BACK:
		case MODEL_PUBLISH_ALL_CALL_BACK:
			// The publish forms report success by returning exactly "ok"; any other reply,
			// including none, leaves the list unchanged and shows nothing.
			if (OK.equals(e.getReturnData())) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("发布成功。", "WorkflowModelManagePlugin_1", "bos-wf-formplugin"));
				this.refresh();
			}
			break;
		case MODEL_DELETE_CALL_BACK:
			if (OK.equals(e.getReturnData())) {
				// deleteModels reads the ids that deleteModelConfirm placed in the page cache
				// before asking for confirmation.
				deleteModels();
			}
			break;
		case WF_IMPORT:
			// A null reply means the import form closed without a result and nothing is shown; an
			// empty reply means success, and any other text is shown as the error.
			if (null != e.getReturnData()) {
				if(WfUtils.isEmptyString(e.getReturnData())){
					this.getView().showSuccessNotification(
							ResManager.loadKDString("导入成功。", "WorkflowModelManagePlugin_2", "bos-wf-formplugin"),3000);
					this.refresh();
				}else{
					this.getView().showErrorNotification(e.getReturnData().toString());
				}
			}
			break;
		case WF_MODIFYEXPORTFILENAME:
			// The reply here is the file name the user accepted in the rename form that
			// exportModel opened.
			packedZipAndExportFile(e);
			break;
		}
	}
	
	/**
	 * Zips the deployed file of every selected model, hands the zip to the temporary-file cache,
	 * opens its download URL, then reports success and writes an operation log. A null reply means
	 * the rename form was cancelled, so nothing is exported.
	 */
	private void packedZipAndExportFile(ClosedCallBackEvent closedCallBackEvent) {
		if(closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String filename = (String) closedCallBackEvent.getReturnData();
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();

		// Log text counts the rows and then lists each file as name(id) joined by "、"; for example
		// two models give "...A(101)、B(102)" once the last separator is cut.
		StringBuilder logStr = new StringBuilder(ResManager.loadKDString("共导出 ", "WorkflowModelManagePlugin_3", "bos-wf-formplugin")).append(rows.size()).append(
				ResManager.loadKDString(" 个流程：", "WorkflowModelManagePlugin_4", "bos-wf-formplugin"));

		String path = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD" + File.separator
				+ "workflow0";
		// The current time in milliseconds gives each export its own working-directory name under
		// the user's home directory.
		String localPath = FilenameUtils.normalize(path + File.separator + WfUtils.now().getTime());

		// The File is built from only the last name of the normalized path, so the directory is
		// created relative to the process working directory.
		File localFile = new File(FilenameUtils.getName(localPath));
		if (!localFile.exists()) {
			localFile.mkdirs();
		}

		String zipFilename = filename + ".zip";
		String fullPath = WfUtils.checkPath(localPath + File.separator + zipFilename);
		// As above, only the file-name part of the checked path is used to create the zip file.
		File zipFile = new File(FilenameUtils.getName(fullPath));
		try (ZipOutputStream out = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile)))) {

			// Each selected row becomes one deflated entry named after its deploy file, whose text
			// is written as UTF-8 bytes in 1024-byte chunks.
			for (ListSelectedRow row : rows) {

				long id = (Long) row.getPrimaryKeyValue();
				DeployFile deployFile = getRepositoryService().getDeployModel(id);
				// If any model has no deploy data, the export stops with a notification and no
				// download is offered; try-with-resources still closes the zip stream.
				if (deployFile == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("获取部署流程模型信息为空", "WorkflowModelManagePlugin_5",
							"bos-wf-formplugin"));
					return;
				}
				String content = deployFile.getFileContent();
				String fileName = deployFile.getFileName();

				try (BufferedInputStream in = new BufferedInputStream(
						new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))) {
					ZipEntry entry = new ZipEntry(fileName);
					entry.setMethod(ZipEntry.DEFLATED);
					out.putNextEntry(entry);
					int n = 0;
					byte[] buf = new byte[1024];
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} catch (Exception ex) {
					logger.error(WfUtils.getExceptionStacktrace(ex));
					throw new KDException(ex, BosErrorCode.downloadFailed,
							String.format("Error:%s. sql:%s", ex.getMessage(), "exportModel"));
				}
				logStr.append(deployFile.getFileName()).append('(').append(id).append(")、");
			}

			// Removes the trailing "、" left by the last appended file.
			logStr.deleteCharAt(logStr.length() - 1);
		} catch (IOException ioEx) {
			if(localFile.exists()) {
				deleteFile(localFile);
			}
			throw new RuntimeException(ioEx);
		}

		// The zip is reopened by the same name-only path and stored in the temporary-file cache
		// with the argument 5000, and the returned URL is opened for download.
		String downloadFile = WfUtils.checkPath(localPath + File.separator + zipFilename);
		try (FileInputStream in = new FileInputStream(FilenameUtils.getName(downloadFile))) {
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipFilename, in, 5000);
			this.getView().openUrl(url);
		} catch (FileNotFoundException e) {
			this.getView().showErrorNotification(e.getMessage());
			return;
		} catch (IOException ioEx) {
			logger.error(WfUtils.getExceptionStacktrace(ioEx));
			this.getView().showErrorNotification(ioEx.getMessage());
			if(localFile.exists()) {
				deleteFile(localFile);
			}
			return;
		}
		// This runs only when the download above succeeded, so success is shown and the log is
		// written.
		this.getView().showSuccessNotification(
				ResManager.loadKDString("导出成功", "WorkflowModelManagePlugin_6", "bos-wf-formplugin"),5000);
		WfUtils.addLog(WF_MODEL,ResManager.loadKDString("导出流程", "WorkflowModelManagePlugin_7", "bos-wf-formplugin"),logStr.toString());
	}
	
	/**
     * 递归删除本地工作目录
     * 
     * @param file
     */
    private void deleteFile(File file) {
        try {
            if (!file.isDirectory()) {
                if (!file.delete()) { 
                	log.error("file delete failed! " + file.getCanonicalPath()); 
                }
            } else if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    File delfile = fileList[i];
                    if (!delfile.isDirectory()) {
                        if (!delfile.delete()) {
                            log.error("file delete failed! " + delfile.getCanonicalPath());
                        }
                    } else if (delfile.isDirectory()) {
                        deleteFile(fileList[i]);
                    }
                }
                if (!file.delete()) {
                    log.error("file delete failed! " + file.getCanonicalPath());
                }
            }
        } catch (IOException e) {
        	log.error("delete error:" + WfUtils.getExceptionStacktrace(e));
        }
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Any answer other than Yes returns without action, so closing or declining the box
		// cancels the delete, discard or restore.
		super.confirmCallBack(messageBoxClosedEvent);
		if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))
			return;
		// Callback ids come from the ConfirmCallBackListener set in deleteModelConfirm,
		// discadProcess and startProcess.
		switch (messageBoxClosedEvent.getCallBackId()) {
		case MODEL_DELETE_CALL_BACK:
			deleteModels();
			break;
		case DISCARD:
			realDiscardProcess();
			break;
		case START:
			realStartProcess();
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Every toolbar action is blocked when the workflow-service check fails; the item key then
		// selects one handler.
		if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
			return;
		}
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case DUPLICATE:
			duplicateModel();
			break;
		case BAR_EDIT:
			openDesigner();
			break;
		case BAR_DELETE:
			deleteModelConfirm();
			break;
		case BAR_PUBLISH:
			publishModelConfirm();
			break;
		case BAR_REFRESH:
			refresh();
			break;
		case BAREXIT:
			this.getView().close();
			break;
		case BAR_EXPORTSQL:
			exportModelSQL();
			break;
		case EXPORT_JSON:
			exportJson();
			break;
		case BTN_IMPORTJSON:
			importJson();
			break;
		case BAR_EXPORT_MODEL:
			exportModel();
			break;
		case BAR_IMPORT_MODEL:
			showImportForm();
			break;
		case PROCATEGORY:// 流程类别
			showProcessCategory();
			break;
		case DISCARD:// 废弃流程
			discadProcess();
			break;
		case START:// 启用流程
			startProcess();
			break;
		}

	}

	/**
	 * Checks the same specific permission used for discard, category change and editing, then asks
	 * to confirm restoring the selected count; the change itself happens in realStartProcess after
	 * Yes.
	 */
	private void startProcess() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有恢复流程的权限。", "WorkflowModelManagePlugin_50", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择至少一条数据。", "WorkflowModelManagePlugin_38", "bos-wf-formplugin"), 3000);
		} else {
			String information = String.format(
					ResManager.loadKDString("确定要恢复选中的%s条数据吗?", "WorkflowModelManagePlugin_43", "bos-wf-formplugin"), rows.size());
			this.getView().showConfirm(information, MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(START));
		}
	}

	/**
	 * Loads each selected model's id and discard flag with one query per row, clears the flag, and
	 * saves all records in one call. The list is refreshed and success shown only when the save
	 * returns one result per selected row; otherwise nothing is shown.
	 */
	private void realStartProcess() {
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		DynamicObject[] processes = new DynamicObject[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			Long id = (Long) rows.get(i).getPrimaryKeyValue();
			QFilter f1 = new QFilter(ID, "=", id);
			QFilter[] filters = { f1 };
			// The selected properties are the id and the discard flag. The record is
			// loaded so that only the discard flag changes before saving.
			DynamicObject[] process = BusinessDataServiceHelper.load(WF_MODEL, ID + "," + DISCARD, filters);
			process[0].set(DISCARD, 0);
			processes[i] = process[0];
		}
		Object[] result = SaveServiceHelper.save(processes);
		if (result.length == rows.size()) {
			IListView listView = (IListView) this.getView();
			listView.refresh();
			listView.clearSelection();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("恢复成功", "WorkflowModelManagePlugin_40", "bos-wf-formplugin"));
		}
	}

	/**
	 * Same permission and empty-selection checks as startProcess, then asks to confirm discarding
	 * the selected count; realDiscardProcess runs after Yes.
	 */
	private void discadProcess() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有废弃流程的权限。", "WorkflowModelManagePlugin_49", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择至少一条数据。", "WorkflowModelManagePlugin_38", "bos-wf-formplugin"), 3000);
		} else {
			String information = String.format(
					ResManager.loadKDString("确定要废弃选中的%s条数据吗?", "WorkflowModelManagePlugin_41", "bos-wf-formplugin"), rows.size());
			this.getView().showConfirm(information, MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(DISCARD));
		}
	}

	/**
	 * Builds a new record of the wf_model type for each row holding only the id, as a string, and
	 * discard set to true, and passes them all to a single update call without loading them first.
	 * Success is shown once the update returns, whatever it changed.
	 */
	private void realDiscardProcess() {
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		DynamicObject[] processes = new DynamicObject[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject process = new DynamicObject(EntityMetadataCache.getDataEntityType(WF_MODEL));
			process.set(ID, rows.get(i).getPrimaryKeyValue().toString());
			process.set(DISCARD, Boolean.TRUE);
			processes[i] = process;
		}
		SaveServiceHelper.update(processes);
		IListView listView = (IListView) this.getView();
		listView.refresh();
		listView.clearSelection();
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("废弃成功", "WorkflowModelManagePlugin_42", "bos-wf-formplugin"));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// When the service check fails the operation is cancelled outright, so no list operation
		// runs.
		if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
			args.setCancel(true);
			return;
		}
		super.beforeDoOperation(args);
		String oprationKey = ((FormOperate) args.getSource()).getOperateKey();
		// The standard "new" operation is replaced by the model wizard; cancelling it stops the
		// default new form from opening as well. openModelWindow makes its own permission check.
		if (OPERATE_NEW.equals(oprationKey)) {
			openModelWindow(WF_MODEL_WIZARD, ResManager.loadKDString("新增审批流", "WorkflowModelManagePlugin_8", "bos-wf-formplugin"), null,
					null);
			args.cancel = true;
		}
	}

	/**
	 * Passes the selected ids as the custom parameter idList to the modal wf_procategory form; no
	 * close callback is set, so this list is not refreshed when that form closes.
	 */
	private void showProcessCategory() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("您没有重新设置流程类别的权限。", "WorkflowModelManagePlugin_48", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择至少一条数据。", "WorkflowModelManagePlugin_38", "bos-wf-formplugin"), 3000);
		} else {
			List<Long> idList = new ArrayList<Long>(rows.size());
			for (int i = 0; i < rows.size(); i++) {
				idList.add((Long) rows.get(i).getPrimaryKeyValue());
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("wf_procategory");
			parameter.setCustomParam("idList", idList);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * Uses a separate import permission code; the wf_import form's reply is handled under the
	 * WF_IMPORT case in closedCallBack.
	 */
	private void showImportForm() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4730fc9f000003ae")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有导入流程的权限。", "WorkflowModelManagePlugin_9", "bos-wf-formplugin"));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(WF_IMPORT);
		parameter.setCloseCallBack(new CloseCallBack(this, WF_IMPORT));
		this.getView().showForm(parameter);
	}

	/**
	 * Proposes a default file name from the first selected row's number and lets the user edit it
	 * in the rename form. For example, three rows whose first number is P01 give "P01(3)", and a
	 * single row gives "P01". The accepted name continues in packedZipAndExportFile.
	 */
	private void exportModel() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4730fc9f000004ae")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有导出流程的权限。", "WorkflowModelManagePlugin_10", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择流程记录", "WorkflowModelManagePlugin_11", "bos-wf-formplugin"));
			return;
		}
		String key = rows.get(0).getNumber();
		String fileName = "";
		if (rows.size() > 1) {
			int size = rows.size();
			fileName = String.format("%s(%s)", key, String.valueOf(size));
		} else {
			fileName = key;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(WF_MODIFYEXPORTFILENAME);
		parameter.setCaption(ResManager.loadKDString("导出流程", "WorkflowModelManagePlugin_7", "bos-wf-formplugin"));
		parameter.setCustomParam(KEY, fileName);
		parameter.setCloseCallBack(new CloseCallBack(this, WF_MODIFYEXPORTFILENAME));
		this.getView().showForm(parameter);
	}

	/**
	 * The cached string is Arrays.toString output, e.g. "[101, 102]": the brackets are cut, the
	 * rest is split on ", ", and each part becomes a Long, giving 101 and 102. The cache entry is
	 * removed in finally whether the delete succeeds or fails.
	 */
	private void deleteModels() {
		String id = this.getPageCache().get(MODEL_ID_ARR);
		id = id.substring(1, id.length() - 1);
		String[] idArr = id.split(", ");
		Long[] ids = new Long[idArr.length];
		for (int i = 0; i < idArr.length; i++) {
			ids[i] = Long.valueOf(idArr[i]);
		}
		try {
			RepositoryService wfService = getRepositoryService();
			// The repository service deletes all ids in one call; any exception is logged and
			// shown as an error message under the delete title.
			wfService.deleteModels(ids);
			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "WorkflowModelManagePlugin_13", "bos-wf-formplugin"));
			deleteRefresh();
		} catch (Exception ex) {
			logger.error("删除模型失败", ex);
			this.getView().showErrMessage(
					ResManager.loadKDString("删除失败。:", "WorkflowModelManagePlugin_14", "bos-wf-formplugin")+ex.getMessage(), 
					ResManager.loadKDString("删除", "WorkflowModelManagePlugin_15", "bos-wf-formplugin"));
		} finally {
			this.getPageCache().remove(MODEL_ID_ARR);
		}

	}

	/**
	 * Copies exactly one model: none or several selected only shows a tip. The record is loaded to
	 * read its type, which picks the business-flow or audit-flow caption and is passed on to the
	 * copy wizard with the id.
	 */
	private void duplicateModel() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "47156aff000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有复制流程的权限。", "WorkflowModelManagePlugin_16", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要复制的流程记录", "WorkflowModelManagePlugin_17", "bos-wf-formplugin"));
			return;
		}
		if (rows.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请只选择一条要复制的流程记录", "WorkflowModelManagePlugin_18", "bos-wf-formplugin"));
			return;
		}
		Object id = rows.get(0).getPrimaryKeyValue();
		DynamicObject model = getModelById((Long) id);
		String caption = null;
		String type = model.getString("type");
		if (ModelType.BizFlow.name().equals(type)) {
			caption = ResManager.loadKDString("复制业务流", "WorkflowModelManagePlugin_47", "bos-wf-formplugin");
		} else {
			caption = ResManager.loadKDString("复制审批流", "WorkflowModelManagePlugin_19", "bos-wf-formplugin");
		}
		openModelWindow(WF_MODEL_WIZARD_DUPLICATE, caption, id, type);
	}

	/**
	 * Passes a fixed file name to WFModelManagerUtil.importJson, then reports success and
	 * refreshes the list.
	 */
	private void importJson() {
		String fileName = "d://hyh.json";
		WFModelManagerUtil.importJson(fileName);
		this.getView().showMessage(
				ResManager.loadKDString("导入成功", "WorkflowModelManagePlugin_20", "bos-wf-formplugin"));
		this.refresh();
	}

	/**
	 * Collects the selected ids as strings for WFModelManagerUtil.exportRecord, which returns the
	 * written file name; a blank name is reported as a failed export and any other name is shown
	 * after the success text.
	 */
	private void exportJson() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4730fc9f000004ae")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有导出流程的权限。", "WorkflowModelManagePlugin_10", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要复制的流程记录", "WorkflowModelManagePlugin_17", "bos-wf-formplugin"));
			return;
		}
		int count = rows.size();
		String[] modelIds = new String[count];
		for (int i = 0; i < count; i++) {
			modelIds[i] = rows.get(i).getPrimaryKeyValue().toString();
		}
		String fileName = WFModelManagerUtil.exportRecord(modelIds);

		if (StringUtils.isBlank(fileName)) {
			this.getView().showMessage(
					ResManager.loadKDString("导出失败", "WorkflowModelManagePlugin_21", "bos-wf-formplugin"));
		} else {
			this.getView().showMessage(
					ResManager.loadKDString("导出成功,", "WorkflowModelManagePlugin_22", "bos-wf-formplugin") + fileName);
		}
	}

	/**
	 * The pkid and processType parameters are set only when given; new models pass null for both,
	 * while the copy flow passes the source id and type. The close callback refreshes the list
	 * once the wizard closes.
	 */
	private void openModelWindow(String formId, String formCaption, Object id, String type) {
		// 权限校验
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有修改流程的权限。", "WorkflowModelManagePlugin_23", "bos-wf-formplugin"));
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(formCaption);
		if (id != null) {
			parameter.setCustomParam("pkid", id);
		}
		if (type != null) {
			parameter.setCustomParam("processType", type);
		}
		// 回调
		CloseCallBack callBack = new CloseCallBack(this, MODEL_WINDOW_CLOSE);
		parameter.setCloseCallBack(callBack);
		this.getView().showForm(parameter);
	}

	private void openDesigner() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有修改流程的权限。", "WorkflowModelManagePlugin_23", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		// Exactly one selected row is required; none and several both show the same tip.
		if (rows == null || rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行流程记录", "WorkflowModelManagePlugin_24", "bos-wf-formplugin"));
			return;
		}
		if (rows.size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行流程记录", "WorkflowModelManagePlugin_24", "bos-wf-formplugin"));
			return;
		}
		if (rows.size() == 1) {
			Long id = (Long) rows.get(0).getPrimaryKeyValue();
			openDesignerForm(id);
		}
	}

	/**
	 * Runs only for a list that is not in lookup mode, then cancels the default row view so only
	 * the designer opens.
	 */
	private void openDesginerUseRowDoubleClick(ListRowClickEvent evt) {

		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715a0df000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有修改流程的权限。", "WorkflowModelManagePlugin_23", "bos-wf-formplugin"));
			return;
		}

		// 非查找模式的列表才支持双击打开设计器
		FormShowParameter parameter = this.getView().getFormShowParameter();
		if (parameter instanceof ListShowParameter && !((ListShowParameter) parameter).isLookUp()) {
			// 获取当前单击的数据行
			Long pkValue = 0L;
			ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
			// With several rows selected, the row whose row key equals the focused row index is
			// used; if none matches, pkValue stays 0 and the designer is asked to open id 0.
			if (selectedRows.size() != 1) {
				int rowInd = ((ListView) getView()).getFocusRow();
				for (ListSelectedRow row : selectedRows) {
					if (rowInd == row.getRowKey()) {
						pkValue = (Long) row.getPrimaryKeyValue();
						break;
					}
				}
			} else {
				pkValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
			}

			// 打开设计器
			openDesignerForm(pkValue);
			// 取消原有的查看单据操作
			evt.setCancel(true);
		}

	}

	/**
	 * Keeps at most one designer page per model. The page cache holds a JSON map from model id to
	 * page id; for example, with {"101":"pg1"} a second request for 101 activates pg1 if that view
	 * still exists. Otherwise the model's type picks the business-flow or audit-flow designer, and
	 * the new page id is stored in place of the old one. Failures are shown as a notification and
	 * logged.
	 */
	private void openDesignerForm(Long id) {
		String ids = this.getPageCache().get(OPENED_DESIGNER_IDS);
		Map<String, String> idsMap = ids != null ? (Map<String, String>) SerializationUtils.fromJsonString(ids, Map.class) : new HashMap<String, String>();
		String idStr = String.valueOf(id);
		String pageId = null;
		IFormView openedView = null;
		if ((pageId = idsMap.get(idStr)) != null && (openedView = this.getView().getView(pageId)) != null) {
			openedView.activate();
			// Sending the form action is what carries the activation of the existing page back to
			// the client.
			this.getView().sendFormAction(openedView);
			return;
		}
		try{
			ModelEntity model = (ModelEntity) getRepositoryService().findEntityById(id, WF_MODEL, "type");
			if (ModelType.BizFlow.name().equals(model.getType())) {
				pageId = DesignerModelUtil.openBizFlowDesigner(id, this.getView());
			} else {
				pageId = DesignerModelUtil.openAuditFlowDesigner(id, this.getView());
			}
			idsMap.put(idStr, pageId);
			this.getPageCache().put(OPENED_DESIGNER_IDS, SerializationUtils.toJsonString(idsMap));
		}catch (Exception e) {
			this.getView().showErrorNotification(String.format(ResManager
					.loadKDString("打开设计器失败，原因：%s", "WorkflowModelManagePlugin_25", "bos-wf-formplugin"), e.getMessage()));
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * Stores the selected ids in the page cache first so deleteModels can read them after
	 * confirmation. A model counts as published when its version is not empty; all published keys
	 * are listed together and no confirmation is offered. For example, published keys A and B give
	 * "A，B".
	 */
	private void deleteModelConfirm() {
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "4715e1f1000000ac")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有删除流程的权限。", "WorkflowModelManagePlugin_26", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要删除的流程记录", "WorkflowModelManagePlugin_27", "bos-wf-formplugin"));
			return;
		}
		int count = rows.size();
		Long[] idArr = new Long[count];
		for (int i = 0; i < count; i++) {
			idArr[i] = (Long) rows.get(i).getPrimaryKeyValue();
		}
		this.getPageCache().put(MODEL_ID_ARR, Arrays.toString(idArr));
		// 已发布的流程不能删除
		StringBuilder publishedKeys = new StringBuilder();
		List<DynamicObject> ldob = getModelByIds(idArr);
		for (Iterator<DynamicObject> iter = ldob.iterator(); iter.hasNext();) {
			DynamicObject dob = iter.next();
			if (!WfUtils.isEmptyString(dob.get(VERSION))) {
				// Keys are joined with a full-width comma, and the last one is cut off before the
				// message is built.
				publishedKeys.append(dob.get(FIELD_KEY)).append('，');
			}
		}
		if (WfUtils.isNotEmptyString(publishedKeys)) {
			this.getView().showErrorNotification(
					(ResManager.loadKDString("流程：", "WorkflowModelManagePlugin_28", "bos-wf-formplugin"))
							+ publishedKeys.substring(0, publishedKeys.length() - 1)
							+ (ResManager.loadKDString(" 已发布，不能够删除。", "WorkflowModelManagePlugin_29", "bos-wf-formplugin")));
		} else {
			this.getView().showConfirm(
					ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？","WorkflowModelManagePlugin_30", "bos-wf-formplugin"),
					MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(MODEL_DELETE_CALL_BACK));
		}
	}

	private void publishModelConfirm() {

		// Publishing uses its own permission code, the same one exportModelSQL checks.
		if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), "a479ec06000000ac", WF_MODEL, "/8M0INTY9FDA")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("您没有发布流程的权限。", "WorkflowModelManagePlugin_31", "bos-wf-formplugin"));
			return;
		}
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		boolean result = true;
		String name = null;
		String number = null;
		if (rows == null || rows.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要发布的流程记录", "WorkflowModelManagePlugin_32", "bos-wf-formplugin"));
			return;
		} else if (rows.size() == 1) {
			Long id = ((Long) rows.get(0).getPrimaryKeyValue());
			DynamicObject dob = getModelById(id);

			HashMap<String, Object> map = new HashMap<String, Object>();
			name = dob.get(NAME).toString();
			number = dob.get(KEY).toString();
			map.put(ID, id);
			map.put(NAME, name);
			map.put(NUMBER, number);
			map.put(VERSION, dob.get(VERSION));

			result = validateBpmnModels(id, name, number);
			if (!result) {
				return;
			}

			showConfirmWindow(publishConfirmFormId, map, MODEL_PUBLISH_CALL_BACK);
		} else if (rows.size() > 1) {
			int count = rows.size();
			Long[] idArr = new Long[count];
			for (int i = 0; i < count; i++) {
				idArr[i] = (Long) rows.get(i).getPrimaryKeyValue();
			}
			List<DynamicObject> ldob = getModelByIds(idArr );

			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(ldob.size());
			Long id = null;
			for (DynamicObject dob : ldob) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				name = dob.get(NAME).toString();
				id = dob.getLong(ID);
				number = dob.get(KEY).toString();
				map.put(ID, id);
				map.put(NAME, name);
				map.put(NUMBER, number);
				map.put(VERSION, dob.get(VERSION));

				result = validateBpmnModels(id, name, number);
				if (!result) {
					return;
				}

				list.add(map);
			}
			showConfirmWindow(publishConfirmAllFormId, list, MODEL_PUBLISH_ALL_CALL_BACK);
		}
	}

	/**
	 * Returns true only when the validator reports no messages. Messages are shown through
	 * showProcessValidateResult titled with the model's name and number; an exception is logged
	 * and also gives false, which stops publishing.
	 */
	private boolean validateBpmnModels(Long id, String name, String number) {
		BpmnModel bpmnModel = getBpmnModelByModelId(id);
		// 模型校验
		try {
			List<String> result = new BpmnModelValidator().validateBpmnModel(bpmnModel);
			if (result.isEmpty())
				return true;
			else {
				DesignerModelUtil.showProcessValidateResult(this, result,
						String.format(
								ResManager.loadKDString("%s[%s]校验失败。", "WorkflowModelManagePlugin_33",
										"bos-wf-formplugin"),
								name, number));
			}
		} catch (Exception e) {
			logger.error("模型校验异常", e);
		}
		return false;
	}

	/**
	 * Reads the model's "graph_json" resource and parses it into a BpmnModel; a parse failure is
	 * logged and null is returned for the validator to handle.
	 */
	private BpmnModel getBpmnModelByModelId(Long id) {
		RepositoryService service = getRepositoryService();
		String json = service.getResourceByModelIdAndType(id, "graph_json").getData();
		// 获取bpmn模型
		BpmnModel bpmnModel = null;
		try {
			bpmnModel = DesignerModelUtil.getBpmnModel(json);
		} catch (Exception e) {
			logger.error("获取模型异常", e);
		}
		return bpmnModel;
	}

	/**
	 * Loads all selected models in one query with an "in" filter; the order of the result is
	 * whatever the query returns.
	 */
	private  List<DynamicObject> getModelByIds(Long[] idArr ){
		// 获取选中的流程
		ORM orm = ORM.create();
		QFilter q = new QFilter(ID, "in", idArr);
		return orm.query(WF_MODEL, new QFilter[] { q });
	}
	
	private  DynamicObject getModelById(Long id ){
		ORM orm = ORM.create();
		QFilter q = new QFilter(ID, "=", id);
		return orm.queryOne(WF_MODEL, new QFilter[] { q });
	}

	/**
	 * The data goes to the form under the "message" parameter, and callbackFlag becomes the action
	 * id that closedCallBack switches on.
	 */
	private void showConfirmWindow(String formId, Object message, String callbackFlag) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.setCustomParam(MESSAGE, message);
		parameter.setCloseCallBack(new CloseCallBack(this, callbackFlag));
		this.getView().showForm(parameter);
	}

	private void refresh() {
		IListView listView = (IListView) this.getView();
		listView.refresh();
	}

	/**
	 * Clears the selection after refreshing so deleted rows no longer count as selected.
	 */
	private void deleteRefresh() {
		refresh();
		((IListView) this.getView()).clearSelection();
	}

	private RepositoryService getRepositoryService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRepositoryService();
	}
	
	/**
	 * Writes one SQL script file per selected model through createSQL; each failure sets
	 * isSucessExport and shows its own error. The combined success message with every written path
	 * appears only while the flag stays true.
	 */
	private void exportModelSQL(){
		// 权限校验
		long userId = Long.parseLong(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.hasSpecificPerm(userId, "a479ec06000000ac", WF_MODEL, "/8M0INTY9FDA")) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有导出流程的权限。", "WorkflowModelManagePlugin_10", "bos-wf-formplugin"));
            return;
        }
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if (rows == null || rows.isEmpty()) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要导出SQL的流程记录", "WorkflowModelManagePlugin_34", "bos-wf-formplugin"));
			return;
		}
		if (!rows.isEmpty()) {
			int count = rows.size();
			for (int i = 0; i < count; i++) {
				createSQL(rows.get(i).getPrimaryKeyValue().toString());
			}
			if(isSucessExport){
				this.getView().showMessage(
						ResManager.loadKDString("导出成功,", "WorkflowModelManagePlugin_22", "bos-wf-formplugin") + exportFilePaths,exportFilePaths,MessageTypes.Default);
			} 
		}
	}
	
	/**
	 * Writes a script that recreates one model in another database: the model row and its locale
	 * rows, its category and its parent category with locale rows, updates linking them, the BPMN
	 * XML byte array and its locale rows, and the bill-subject rows. Models with no category or no
	 * saved XML resource stop the export with an error and write no file.
	 */
	private void createSQL(String modelId) {
		StringBuilder sb = new StringBuilder();
		String tableName = "t_wf_model";
		String filelds = "FID, FVERSION, FMODIFYDATE, FPNGID, FTYPE, FOPERATION, FCREATEDATE, FNUMBER, FDEPLOYMENTID, FBPMNXMLID, FGRAPHID, FENTRABILL, FPARENTPROCID, FMODIFIERID, FORGUNITID, FCATEGORY, FCREATORID, FENTRABILLID, FPUBLISH";
		String sql = SELECT + filelds + " FROM t_wf_model WHERE fid=?";
		List<Map<String, String>> list = getTableCloumnsInfo(sql, new Object[] { modelId });
		// The first row of the model query supplies the number used as the file name and the ids
		// that drive every later query.
		String modelNumber = list.get(0).get("FNUMBER");
		String proccateId = list.get(0).get("FCATEGORY");
		String bpmnxmlId = list.get(0).get("FBPMNXMLID");
		String billId = list.get(0).get("FENTRABILLID");
		if(WfUtils.isEmpty(proccateId)){
			this.getView().showErrMessage(ResManager.loadKDString("无类别的流程导出错误", "WorkflowModelManagePlugin_35", "bos-wf-formplugin"), ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36", "bos-wf-formplugin"));
			isSucessExport = false;
			return;
		}
		if(WfUtils.isEmpty(bpmnxmlId)){
			this.getView().showErrMessage(ResManager.loadKDString("未保存资源表的流程导出错误", "WorkflowModelManagePlugin_37", "bos-wf-formplugin"), ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36", "bos-wf-formplugin"));
			isSucessExport = false;
			return;
		}
		String returnSQL = createTableInsertSQL_(tableName, list);
		sb.append(returnSQL);
		
		filelds = "FID, FPKID, FLOCALEID, FDESCRIPTION, FNAME";
		sql = SELECT + filelds + " FROM t_wf_model_l WHERE fid=?";
		list = getTableCloumnsInfo(sql, new Object[] { modelId });
		returnSQL = createTableInsertSQL_("t_wf_model_l", list);
		sb.append(returnSQL);
		
		filelds = "FID, FMODIFYDATE, FMODIFIER, FISLEAF, FCREATEDATE, FPARENTID, FCREATER, FAPPLICATIONID, FNUMBER";
		sql = SELECT + filelds + " FROM t_wf_proccate WHERE fid=?";
		list = getTableCloumnsInfo(sql, new Object[] { proccateId });
		if(list != null && !list.isEmpty()) {
			Map<String, String> data = list.get(0);
			String pproccateId = data.get("FPARENTID");//父流程类别id
			String applicationId = data.get("FAPPLICATIONID");//流程类别application id
			
			// The category insert runs only when the target has no category with the same
			// application id, and its locale rows only when a category with this fid exists.
			String condition = "select 1 from t_wf_proccate where fapplicationid='" + applicationId + "'";
			returnSQL = createTableSQLWithNotExist("t_wf_proccate", condition, list);
			sb.append(returnSQL);
			
			sql = "SELECT FID, FPKID, FLOCALEID, FDESCRIPTION, FNAME FROM t_wf_proccate_l WHERE fid=?";
			list = getTableCloumnsInfo(sql, new Object[] { proccateId });
			condition = "select 1 from t_wf_proccate where fid='" + proccateId + "'";
			returnSQL = createTableSQLWithExist("t_wf_proccate_l", condition, list);
			sb.append(returnSQL);
			
			// "10000" is treated as the root category id; when the parent is the root, the
			// parent's application id is taken as "10000" and no parent rows are written.
			String ROOT_CATEGORY_ID = "10000";
			String parentApplicationId = ROOT_CATEGORY_ID;
			
			//再判断父节点是否为根节点，如果为非根节点执行以下
			if (!ROOT_CATEGORY_ID.equals(pproccateId)) {
				ProcessCategoryEntity parentCategory = getRepositoryService().getProcateById(Long.valueOf(pproccateId));
				parentApplicationId = parentCategory.getApplicationId();
				
				sql = SELECT + filelds + " FROM t_wf_proccate WHERE fid=?";
				list = getTableCloumnsInfo(sql, new Object[] { pproccateId });
				condition = "select 1 from t_wf_proccate where fapplicationid='" + parentApplicationId + "'";
				returnSQL = createTableSQLWithNotExist("t_wf_proccate", condition, list);
				sb.append(returnSQL);
				sql = "SELECT FID, FPKID, FLOCALEID, FDESCRIPTION, FNAME FROM t_wf_proccate_l WHERE fid=?";
				list = getTableCloumnsInfo(sql, new Object[] { pproccateId });
				condition = "select 1 from t_wf_proccate where fid='" + pproccateId + "'";
				returnSQL = createTableSQLWithExist("t_wf_proccate_l", condition, list);
				sb.append(returnSQL);
			} 
			
			// 流程和类别更新分开处理
			String updateCategorySql = "  update t_wf_model set fcategory = (select fid from t_wf_proccate where fapplicationid = '" + applicationId + "') where fid = '" + modelId + "';";
			sb.append(updateCategorySql).append("\n\r\n\r");
			// The parent is also found through its application id; the inner select is wrapped in
			// the derived table "proccate" before it is used in the update of the same table.
			String updateSql = "  update t_wf_proccate set fparentid = (select fid from (select fid from t_wf_proccate where fapplicationid = '" + parentApplicationId + "') proccate) where fid = (select fcategory from t_wf_model where fid = '" + modelId + "');";
			sb.append(updateSql).append("\n\r\n\r");
		}
	
		filelds = "FID, FCONTENT, FGENERATED, FNAME, FDEPLOYMENTID, FCURRENTLANGUAGE";
		sql = SELECT + filelds + " FROM t_wf_gebytearray WHERE fid = ?";
		list = getTableCloumnsInfo(sql, new Object[] { bpmnxmlId });
		returnSQL = createTableInsertSQL_(GEBYTEARRAY, list);
		sb.append(returnSQL);
		
		filelds = "FID, FPKID, FLOCALEID, FCONTENT";
		sql = SELECT + filelds + " FROM t_wf_gebytearray_l WHERE fid = ?";
		list = getTableCloumnsInfo(sql, new Object[] { bpmnxmlId });
		returnSQL = createTableInsertSQL_(GEBYTEARRAY_L, list);
		sb.append(returnSQL);
		
		// Bill-subject rows are matched on FBILLID equal to the model's FENTRABILLID.
		sql = "SELECT FID, FBILLID, FENTITYNUMBER, FFORMKEY, FCREATORID, FCREATEDATE, FMODIFIERID, FMODIFYDATE FROM t_wf_billsubjectmodel where FBILLID = ?";
		list = getTableCloumnsInfo(sql, new Object[] { billId });
		returnSQL = createTableInsertSQL_("t_wf_billsubjectmodel", list);
		sb.append(returnSQL);
		// Locale rows are added only when a bill-subject row exists, using the first row's FID.
		if(!list.isEmpty()){
			String subjectId = list.get(0).get("FID");
			sql = "SELECT FPKID, FID, FLOCALEID, FBILLNAME, FSUBJECTSHOWNAME, FBILLSUBJECT, FFORMKEYNAME FROM t_wf_billsubjectmodel_l where FID = ?";
			list = getTableCloumnsInfo(sql, new Object[] { subjectId });
			returnSQL = createTableInsertSQL_("t_wf_billsubjectmodel_l", list);
			sb.append(returnSQL);
		}
		saveFile(sb.toString(),modelNumber);
	}
	
	private List<Map<String,String>> getTableCloumnsInfo(String sql){
		return getTableCloumnsInfo(sql, new Object[] {});
	}
	
	/**
	 * Runs the query on the workflow route and turns each row into a map from column name to
	 * string value, with SQL NULL kept as null. The map is a HashMap, so column order is not the
	 * SELECT order; callers look values up by the upper-case names in their SELECT lists.
	 */
	private List<Map<String,String>> getTableCloumnsInfo(String sql, Object[] params){
		return (List<Map<String,String>>) DB.query(DBRoute.workflow, sql, params, new ResultSetHandler<List>() {
	        @Override
	        public List<Map<String,String>> handle(ResultSet rs) throws SQLException {
	            // rs.getRow() is only used as the list's initial capacity.
	            List<Map<String,String>> rows = new ArrayList<Map<String,String>>(rs.getRow());
	            while (rs.next()) {
	                int fieldCount = rs.getMetaData().getColumnCount();
	                Map<String,String> items = new HashMap<String,String>(fieldCount);
	                for (int i = 1; i <= fieldCount; i++) {
	                    items.put(rs.getMetaData().getColumnName(i), rs.getString(i));
	                }
	                rows.add(items);
	            }
	            return rows;
	        }
	      });
	}
	
	/**
	 * For each row, emits a DELETE on fpkid for tables ending in "_l" and on fid otherwise,
	 * followed by an INSERT. Columns and values come from the same map iteration, so they line up.
	 * An empty list yields only the table heading.
	 */
	private String createTableInsertSQL_(String tableName,List<Map<String,String>> list){
		StringBuilder sb = new StringBuilder(DOCUMENTLINE);
		sb.append("-- Records of ").append(tableName).append("\n\r");
		sb.append(DOCUMENTLINE);
		Iterator<Map<String,String>> iter = list.iterator();
		while(iter.hasNext()){
			Map<String, String> items = iter.next();
			if(tableName.endsWith("_l")){
				sb.append(DELETEFROM).append(tableName).append(" WHERE fpkid='").append(items.get("FPKID")).append(ENDLINE);
			}else{
				sb.append(DELETEFROM).append(tableName).append(" WHERE fid='").append(items.get("FID")).append(ENDLINE);
			}
			
			StringBuilder insert = new StringBuilder();
			StringBuilder values = new StringBuilder();
			insert.append("  INSERT INTO ").append(tableName).append(" (");
			values.append(" VALUES (");
			Set<Map.Entry<String, String>> entrySet = items.entrySet();
			Iterator<Map.Entry<String, String>> iterInner = entrySet.iterator();
			while(iterInner.hasNext()){
				Map.Entry<String, String> entry = iterInner.next();
				insert.append(entry.getKey()).append(", ");
				Object ob = entry.getValue();
				// A null value is written as the bare word null, without quotes.
				if(ob == null){
					values.append(ob).append(", ");
				} else {
					if(GEBYTEARRAY_L.equals(tableName) || GEBYTEARRAY.equals(tableName)) {
						// Only the byte-array tables escape embedded double and single quotes with
						// a backslash. Values in every other table are wrapped in apostrophes
						// with embedded apostrophes doubled.
						values.append(apostrophe).append(ob.toString().replaceAll("\\\"","\\\\\"").replaceAll("\\'", "\\\\'")).append("', ");
					} else {
						values.append(apostrophe).append(ob.toString().replace("'", "''")).append("', ");
					}
				} 
			}
			insert.append(')');
			values.append(");\n\r\n\r");
			
			// 删除 ', )' 中多余的逗号
			sb.append(insert.toString().replace(", )", ")")).append(values.append("\n\r").toString().replace(", )", ")"));
		}
		return sb.toString();
	}

	/**
	 * Wraps the row inserts so they run only when the condition query finds no row.
	 */
	private String createTableSQLWithNotExist(String tableName, String condition, List<Map<String,String>> list) {
		return createTableSQLWithCondition(tableName, condition, false, list);
	}
	
	/**
	 * Wraps the row inserts so they run only when the condition query finds a row.
	 */
	private String createTableSQLWithExist(String tableName, String condition, List<Map<String,String>> list) {
		return createTableSQLWithCondition(tableName, condition, true, list);
	}
	
	/**
	 * Emits the same DELETE as createTableInsertSQL_, then an INSERT whose values come from a
	 * SELECT on DUAL guarded by EXISTS or NOT EXISTS. For example, {FID:"5"} with exist false
	 * gives "INSERT INTO t_wf_proccate (FID) (SELECT '5' FROM DUAL WHERE NOT EXISTS
	 * (condition));". The DELETE itself carries no condition.
	 */
	private String  createTableSQLWithCondition(String tableName, String condition, boolean exist, List<Map<String,String>> list) {
		StringBuilder sb = new StringBuilder(DOCUMENTLINE);
		sb.append("-- Records of ").append(tableName).append("\n\r");
		sb.append(DOCUMENTLINE);
		String columnValue;
		StringBuilder insertSb;
		StringBuilder valueSb;
		for (Map<String, String> row : list) {
			if (tableName.endsWith("_l")) {
				sb.append(DELETEFROM).append(tableName).append(" WHERE fpkid='").append(row.get("FPKID")).append(ENDLINE);
			} else {
				sb.append(DELETEFROM).append(tableName).append(" WHERE fid='").append(row.get("FID")).append(ENDLINE);
			}
			
			insertSb = new StringBuilder();
			valueSb = new StringBuilder();
			columnValue = null;
			
			int size = row.size();
			int index = 0;
			// 组合insert和value值
			for (Map.Entry<String, String> entry : row.entrySet()) {
				String columnName = entry.getKey();
				// 拼接select语句的insert部分
				insertSb.append(columnName);
				// 拼接select语句的value部分
				columnValue = entry.getValue();
				if (columnValue == null) {
					valueSb.append(columnValue);
				} else {
					valueSb.append(apostrophe).append(columnValue).append(apostrophe);
				}
				
				// Separators are added between items by index instead of trimmed afterwards, so
				// the last column has no trailing comma.
				if (index < size - 1) {
					insertSb.append(", ");
					valueSb.append(", ");
				}
				index++;
			}
			
			//拼接SQL
			String insertSql = String.format("  INSERT INTO %s (%s) ", tableName, insertSb.toString());
			String valueSql = String.format("(SELECT %s FROM DUAL WHERE %s (%s));\n\r\n\r\n\r", valueSb, exist ? "EXISTS" : "NOT EXISTS", condition);
			sb.append(insertSql).append(valueSql);
		}
		return sb.toString();
	}
	/**
	 * Names the script after the model number plus a yyyyMMddHHmmss timestamp, for example P01
	 * followed by 14 digits and ".sql". The exportSQL folder under the user's home is created if
	 * missing, but the file and its stream are opened on only the name part of that path. On
	 * IOException the export is marked failed and the message shown, and the writer is closed in
	 * finally with close errors only logged.
	 */
	private void saveFile(String doc, String filename){
		OutputStreamWriter writer = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String directory = FilenameUtils.normalize(System.getProperty("user.home") + "/" + "exportSQL");
		String path = FilenameUtils.normalize(directory + "/" + filename + sdf.format(TimeServiceHelper.now()) + ".sql");
		try {
			File fileAbovePath = new File(directory);
			if (!fileAbovePath.exists()) {
				fileAbovePath.mkdirs();
			}
			File file = new File(FilenameUtils.getName(path));
			if (file.exists() || file.createNewFile()) {
				writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(FilenameUtils.getName(path))),
						StandardCharsets.UTF_8);
				writer.write(doc);
				// Records the written file so exportModelSQL can list it in its success message.
				exportFilePaths += file + "\n\r";
			}
		}catch (IOException ex){
			logger.error(ex);
			isSucessExport = false;
			this.getView().showErrMessage(ex.getMessage(), ResManager.loadKDString("SQL导出", "WorkflowModelManagePlugin_36", "bos-wf-formplugin"));
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if (!DesignerPluginUtil.checkWorkflowInService(getView())) {
			return;
		}
		super.billListHyperLinkClick(args);
		HyperLinkClickEvent  evt = args.getHyperLinkClickEvent();
		
		// A click on the "key" column opens the designer for the focused row, and the default link
		// action is cancelled.
		if("key".equals(evt.getFieldName())){
			openDesignerForm(((Long) ((IListView) getView()).getFocusRowPkId()));
			args.setCancel(true);
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Drops the model-to-designer page map when the list closes, so the pages it names are not
		// looked up again.
		this.getPageCache().remove(OPENED_DESIGNER_IDS);
	}
	
}
