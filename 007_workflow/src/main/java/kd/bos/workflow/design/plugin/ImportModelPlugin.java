/*
 * Imports workflow process models from uploaded zip archives and deploys them from a dialog. The
 * upload and remove listeners keep two things in the page cache: a list of temp-file URLs and a
 * map from URL to file name. Clicking btnok runs importData over every archive. Models whose key
 * is new are deployed at once. Keys that already exist are recorded in fields and the cache, and a
 * confirm asks whether to overwrite them. confirmCallBack then sets isCallBackOperation and reruns
 * the import, deploying only the recorded keys. A mobile bill summary conflict raises its own
 * confirm; the answer sets isCoverSummaryCfg and restarts the import.
 */
package kd.bos.workflow.design.plugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class ImportModelPlugin extends AbstractWorkflowPlugin implements UploadListener,IConfirmCallBack {

	/**
	 * Filled by checkAndDeployModel on a first pass with URLs of archives and keys of processes
	 * already in wf_model; importData copies them to the page cache under EXIST_FILE_LIST and
	 * EXIST_FILE_NAME.
	 */
	private Set<String> existUrls = new HashSet<String>();
	private Set<String> existModelNumbers = new HashSet<String>();

	private static final String FILE_MAP = "_file_map_";
	private static final String FILE_LIST = "_file_list_";
	private static final String EXIST_FILE_LIST = "_exist_file_list_";
	private static final String EXIST_FILE_NAME = "_exist_file_name_";
	/**
	 * Holds the keys of existing processes whose stored bill differs from the imported one, joined
	 * with "、", for the second confirmation.
	 */
	private static final String PROCESS_DIFFERENT_BILL = "process_different_bill";
	/**
	 * Set by the confirm callbacks before importExistData so that checkAndDeployModel deploys only
	 * the keys cached under EXIST_FILE_NAME.
	 */
	private boolean isCallBackOperation = false;
	/**
	 * Set once the summary-config dialog is answered; checkAndDeployModel then skips the existence
	 * and summary checks, and importNoExistData no longer asks about overwriting.
	 */
	private boolean isCallBackCoverSummary = false;
	/**
	 * Null until the summary-config dialog is answered, and passed as it stands to deployModel.
	 */
	private Boolean isCoverSummaryCfg;
	private static final String COVER_IMPORT_MBSUMMARYCFG = "coverImportMBSummaryCfg";

	private DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());

	public ImportModelPlugin() {
		// Set once here so every deserializeFromString call in checkAndDeployModel uses this
		// setting.
		serializer.setColloctionIgnorePKValue(true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners("btnok");

		AttachmentPanel attach = this.getControl("attachmentpanelap");
		// The panel forwards both upload and remove events to this plugin.
		attach.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent evt) {
		// The list is stored as Base64-serialized Java and the map as JSON, so each read must use
		// the same format as the matching write.
		String cacheUrls = getPageCache().get(FILE_LIST);
		List<String> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<String>()
				: (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);

		String mapStr = getPageCache().get(FILE_MAP);
		Map<String, String> fileMap = WfUtils.isEmpty(mapStr) ? new HashMap<>()
				: SerializationUtils.fromJsonString(mapStr, Map.class);
		// Each entry is a map with "url" and "name". Uploading a.zip appends its temp URL to the
		// list and maps that URL to "a.zip", which is the name later shown in error messages.
		for (Object url : evt.getUrls()) {
			Map<String, Object> map = (Map<String, Object>) url;
			String urlStr = (String) map.get("url");
			filelist.add(urlStr);
			fileMap.put(urlStr, (String) map.get("name"));
		}
		getPageCache().put(FILE_LIST, SerializationUtils.serializeToBase64(filelist));
		getPageCache().put(FILE_MAP, SerializationUtils.toJsonString(fileMap));
	}

	@Override
	public void remove(UploadEvent evt) {
		String cacheUrls = getPageCache().get(FILE_LIST);
		List<String> filelist = StringUtils.isBlank(cacheUrls) ? new ArrayList<String>()
				: (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);

		String mapStr = getPageCache().get(FILE_MAP);
		Map<String, String> fileMap = WfUtils.isEmpty(mapStr) ? new HashMap<>()
				: SerializationUtils.fromJsonString(mapStr, Map.class);

		for (Object url : evt.getUrls()) {
			Map<String, Object> map = (Map<String, Object>) url;
			String urlStr = (String) map.get("url");
			// List.remove drops only the first occurrence, so a URL added twice keeps one copy in
			// the list.
			filelist.remove(urlStr);
			fileMap.remove(urlStr);
		}
		getPageCache().put(FILE_LIST, SerializationUtils.serializeToBase64(filelist));
		getPageCache().put(FILE_MAP, SerializationUtils.toJsonString(fileMap));
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			this.importNoExistData();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();

		// Cancel leaves every cache entry in place.
		if (MessageBoxResult.Cancel.equals(result)) {
			return;
		}

		// A No on existData or differentBill discards the pending existing-process data. On the
		// summary dialog, No still continues, but with isCoverSummaryCfg false.
		if (!MessageBoxResult.Yes.equals(result) && !evt.getCallBackId().equals(COVER_IMPORT_MBSUMMARYCFG)) {
			this.emptyExistFileListCache();
			this.emptyExistFileNameCache();
			return;
		}

		switch (evt.getCallBackId()) {
		case "existData":
			// If some existing keys belong to another bill, the user must confirm a second time
			// before anything is overwritten.
			String diffBillProcs = getPageCache().get(PROCESS_DIFFERENT_BILL);
			if (WfUtils.isNotEmpty(diffBillProcs)) {
				this.getView().showConfirm(String.format(
						ResManager.loadKDString("编码为 %s 的流程单据与导入的流程单据不一致，是否继续？",
								"ImportModelPlugin_1", "bos-wf-formplugin"),
						diffBillProcs), MessageBoxOptions.YesNo, new ConfirmCallBackListener("differentBill"));
			} else {
				// The flag must be set before importExistData, because checkAndDeployModel reads
				// it for every entry.
				this.isCallBackOperation = true;
				this.importExistData();
				this.emptyExistFileListCache();
				this.emptyExistFileNameCache();
			}
			break;
		case "differentBill":
			this.isCallBackOperation = true;
			this.importExistData();
			this.emptyExistFileListCache();
			this.emptyExistFileNameCache();
			break;
		case COVER_IMPORT_MBSUMMARYCFG:
			this.isCallBackCoverSummary = true;
			// Yes gives true and No gives false; the whole import is then rerun from FILE_LIST.
			isCoverSummaryCfg = false;
			if (MessageBoxResult.Yes.equals(result)) {
				isCoverSummaryCfg = true;
			}
			this.importNoExistData();
			break;
		default:
			break;
		}
	}

	private void importExistData() {
		// Reads only the archives recorded as containing existing keys, not every uploaded file.
		String cacheExistUrls = getPageCache().get(EXIST_FILE_LIST);
		if (StringUtils.isBlank(cacheExistUrls)) {
			return;
		}
		Collection<String> filelist = (Collection<String>) SerializationUtils
				.deSerializeFromBase64(cacheExistUrls);
		if (filelist == null || filelist.isEmpty()) {
			return;
		}
		boolean hasException = false;
		try {
			this.importData(filelist);
		} catch (Exception e) {
			handleExceptionCondition(e);
			hasException = true;
		}

		// The dialog closes only on success; after a failure, the message shown by
		// handleExceptionCondition stays visible.
		if (!hasException) {
			getView().returnDataToParent("");
			getView().close();
		}
	}

	private void importNoExistData() {
		String cacheUrls = getPageCache().get(FILE_LIST);
		if (StringUtils.isBlank(cacheUrls)) {
			this.getView().showMessage(ResManager.loadKDString("请上传文件或者等待文件上传完成！", "ImportModelPlugin_2", "bos-wf-formplugin"));
			return;
		}
		List<String> filelist = (List<String>) SerializationUtils.deSerializeFromBase64(cacheUrls);
		if (filelist == null || filelist.isEmpty()) {
			this.getView().showMessage(ResManager.loadKDString("请上传文件或者等待文件上传完成！", "ImportModelPlugin_2", "bos-wf-formplugin"));
			return;
		}
		boolean hasException = false;
		try {
			// New keys are deployed inside importData before the confirm appears, so a later No
			// leaves them deployed.
			this.importData(filelist);
			// 如果有已存在的流程，弹框提示是否要覆盖
			if (!existModelNumbers.isEmpty() && !isCallBackCoverSummary) {
				this.getView().showConfirm(
						ResManager.loadKDString("是否要覆盖系统已存在的编码？", "ImportModelPlugin_3", "bos-wf-formplugin"),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("existData"));
			}
		} catch (Exception e) {
			handleExceptionCondition(e);
			hasException = true;
		}

		// The dialog stays open while a confirm about existing keys is pending.
		if (!hasException && existModelNumbers.isEmpty()) {
			getView().returnDataToParent("");
			getView().close();
		}
	}

	private void handleExceptionCondition(Exception e) {
		if (e instanceof KDBizException) {
			// checkMobileBillSummaryCfg throws with the process key as its argument, and
			// importData wraps it, so the key is read from the cause's first argument.
			Throwable throwable = ((KDBizException) e).getCause();
			String procNumber = "";
			if (throwable instanceof KDBizException) {
				Object[] args = ((KDBizException) throwable).getArgs();
				if (args != null && args.length > 0) {
					procNumber = args[0].toString();
				}
			}
			ErrorCode errorCode = ((KDBizException) e).getErrorCode();
			// A conflict within the same bill opens a YesNoCancel dialog: Yes covers the config,
			// No imports without covering it, and Cancel stops.
			if (errorCode != null && "bos.wf.sameEntityMobileBillSummaryCfgExist".equals(errorCode.getCode())) {
				String message = String
						.format(ResManager.loadKDString(
								"流程【%s】中的%s，是否覆盖？覆盖后其他引用该移动单据摘要配置的流程将使用导入后的。", "ImportModelPlugin_14", "bos-wf-formplugin"), // 跟随了该流程的单据摘要配置
								procNumber, errorCode.getMessage());
				this.getView().showConfirm(message, MessageBoxOptions.YesNoCancel,
						new ConfirmCallBackListener(COVER_IMPORT_MBSUMMARYCFG));
			} else if (errorCode != null && "bos.wf.notSameEntityMobileBillSummaryCfgExist".equals(errorCode.getCode())) {
				String errorNotification = String
						.format(ResManager.loadKDString("流程【%s】中的%s，不允许导入，请修改编码后再尝试导入。", "ImportModelPlugin_15", "bos-wf-formplugin"), // 跟随了该流程的单据摘要配置
								procNumber, errorCode.getMessage());
				this.getView().showErrorNotification(errorNotification);
			} else {
				this.getView().showErrorNotification(e.getMessage());
				logger.error(WfUtils.getExceptionStacktrace(e));
			}
		} else {
			this.getView().showErrorNotification(e.getMessage());
			logger.error(WfUtils.getExceptionStacktrace(e));
		}
	}

	/**
	 * 读取上传的zip包，逐个校验并部署其中的.process流程文件。
	 * 
	 * @param filelist
	 */
	private void importData(Collection<String> filelist) {
		// Set to false once an entry has been read; if it is still true after the loop, the upload
		// held no entries.
		boolean isZipEntryEmpty = true;
		String zipFileName = "";
		Map<String, String> fileMap = SerializationUtils.fromJsonString(getPageCache().get(FILE_MAP), Map.class);

		// Maps each process key to its location across all archives in this call, so a key found
		// in two entries is caught.
		Map<String, String> procFileMap = new HashMap<>();
		for (String url : filelist) {
			zipFileName = fileMap.get(url);
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			InputStream inputStream = null;
			try {
				try (ZipInputStream zipIn = new ZipInputStream(
						new BufferedInputStream(inputStream = cache.getInputStream(url)), Charset.forName("GBK"))) {
					ZipEntry zipEntry = null;
					while ((zipEntry = zipIn.getNextEntry()) != null) {
						isZipEntryEmpty = false;
						String fileName = zipEntry.getName();
						// Any entry without the .process suffix aborts the import; models already
						// deployed earlier in this pass stay deployed.
						if (!fileName.endsWith(".process")) {
							throw new KDBizException(String.format(
									ResManager.loadKDString("%s 中含有不合法的文件：%s",
											"ImportModelPlugin_4", "bos-wf-formplugin"),
									zipFileName, fileName));
						}

						String content = this.getModelFileContent(zipIn);
						this.checkAndDeployModel(zipFileName, procFileMap, url, fileName, content);
					}
					if (isZipEntryEmpty) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("%s中不包含有效的流程文件，请重新上传！",
										"ImportModelPlugin_5", "bos-wf-formplugin"),
								zipFileName));
					}
				}
			} catch (Exception e) {
				// Every failure is logged and rethrown as a KDBizException, keeping the original
				// as its cause.
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw new KDBizException(e, ((KDBizException)e).getErrorCode(),
						e.getMessage());
			} finally {
				// Closes the stream taken from the temp-file cache even when reading failed.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			}

		}
		// Cached so that a later confirm can call importExistData on just these archives.
		if (existUrls != null && !existUrls.isEmpty()) {
			this.getPageCache().put(EXIST_FILE_LIST, SerializationUtils.serializeToBase64(existUrls));
		}
		if (existModelNumbers != null && existModelNumbers.size() > 0) {
			this.getPageCache().put(EXIST_FILE_NAME, SerializationUtils.serializeToBase64(existModelNumbers));
		}
	}

	private String getModelFileContent(ZipInputStream zipIn) throws IOException {
		StringBuilder content = new StringBuilder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];

		int len = 0;
		// Reads the current entry until read reports its end, collecting all the bytes first.
		// Decoding them only at the end keeps a multibyte character split across two 4096-byte
		// reads intact.
		while ((len = zipIn.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		byte[] buff = out.toByteArray();
		content.append(new String(buff, 0, buff.length, "UTF-8"));
		return content.toString();
	}

	private void checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String url, String fileName,
			String content) {
		// Checks run in this order: empty content, parse, duplicate key, bill metadata, key owned
		// by another bill, type consistency, and then the existence and summary checks before
		// deploying.
		if (WfUtils.isEmpty(content)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("%s: %s 文件内容为空！", "ImportModelPlugin_6", "bos-wf-formplugin"),
							zipFileName, fileName));
		}

		DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);
		if (deployModel == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的process文件！",
							"ImportModelPlugin_7", "bos-wf-formplugin"), fileName));
		}

		List<DynamicObject> models = deployModel.getModels();
		// Only the first model supplies the key and bill used by every check below.
		DynamicObject model = models.get(0);
		String processNumber = model.getString("key");
		String entrabill = model.getString("entrabill");

		// For example, when two entries both hold key P1, the second throws and the message names
		// where P1 was first seen.
		String procFile = procFileMap.get(processNumber);
		if (procFile != null) {
			String tip = String.format(ResManager.loadKDString("%s 与  %s中的%s文件中的流程重复！",
					"ImportModelPlugin_8", "bos-wf-formplugin"), procFile, zipFileName, fileName);
			throw new KDBizException(tip);
		} else {
			procFileMap.put(processNumber, String.format(ResManager.loadKDString("%s中的%s文件",
					"ImportModelPlugin_9", "bos-wf-formplugin"), zipFileName, fileName));
		}

		// The bill named by entrabill must exist as a form in bos_formmeta.
		boolean dbMeta = QueryServiceHelper.exists(
				"bos_formmeta", new QFilter[]{new QFilter("number", "=", entrabill)});
		if (!dbMeta) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("单据 %s 不存在，不能导入！", "ImportModelPlugin_10", "bos-wf-formplugin"),
					entrabill));
		}

		// A wf_model row with the same key but a different entrabill blocks the import.
		QFilter[] filters = new QFilter[] { new QFilter("key", "=", processNumber), new QFilter("entrabill", "!=", entrabill) };
		if (QueryServiceHelper.exists("wf_model", filters)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
							"ImportModelPlugin_13", "bos-wf-formplugin"), processNumber));
		}

		ImportExportProcessUtil.checkProcessTypeConsistent(processNumber, model.getString("type"), false);

		// After the summary dialog is answered, every entry goes straight to deployment with no
		// existence or summary checks.
		if (!isCallBackCoverSummary) {
			// In the callback pass, keys not in the cached set return without deploying, since the
			// first pass already deployed them.
			if (isCallBackDeploy()) {
				String file = getPageCache().get(EXIST_FILE_NAME);
				if (WfUtils.isEmpty(file)) {
					return;
				}

				Set<String> fileNames = (Set<String>) SerializationUtils.deSerializeFromBase64(file);
				if (fileNames == null || fileNames.isEmpty()) {
					return;
				}

				if (!fileNames.contains(processNumber)) {
					return;
				}
			} else {
				// In the first pass, an existing key is recorded and skipped until the user
				// confirms overwriting.
				QFilter keyFilter = new QFilter("key", "=", processNumber);
				DynamicObject modelObject =
						QueryServiceHelper.queryOne("wf_model", "entrabill", new QFilter[] { keyFilter });
				if (modelObject != null) {
					existModelNumbers.add(processNumber);
					existUrls.add(url);

					if (entrabill != null && !entrabill.equals(modelObject.getString("entrabill"))) {
						String diffBillProcs = this.getPageCache().get(PROCESS_DIFFERENT_BILL);
						if (WfUtils.isNotEmpty(diffBillProcs)) {
							// For example, "P1" followed by P2 becomes "P1、P2".
							diffBillProcs = String.format("%s、%s", diffBillProcs, processNumber);
						} else {
							diffBillProcs = processNumber;
						}
						this.getPageCache().put(PROCESS_DIFFERENT_BILL, diffBillProcs);
					}

					return;
				}
			}
			// 当流程已存在，且选择覆盖流程模型配置的单据摘要，其他引用该移动单据摘要配置的流程，会改为使用导入的流程中的 移动单据摘要配置
			// 判断是否存在相同标识的移动单据摘要配置，不同单据的不受影响，直接导入（覆盖）
			checkMobileBillSummaryCfg(deployModel.getMobileBillSummaryCfg(), processNumber);
		}

		QFilter[] qFilters = new QFilter[] { new QFilter("key", "=", processNumber) };
		// isCover is true when the key already exists, so deployModel overwrites the stored model.
		boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);
		this.getRepositoryService().deployModel(deployModel, isCover, isCoverSummaryCfg);

		// Logs the primary key of the first model together with the process key.
		WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "ImportModelPlugin_11", "bos-wf-formplugin"),
				String.format(ResManager.loadKDString("流程ID: %s 编码: %s", "ImportModelPlugin_12", "bos-wf-formplugin"),
						models.get(0).getPkValue(), processNumber));
	}

	private void checkMobileBillSummaryCfg(List<DynamicObject> mobileBillSummarys, String processNumber) {
		StringBuilder sameEntityMBSummaryNumbers = new StringBuilder();
		StringBuilder notSameEntityMBSummaryNumbers = new StringBuilder();
		// For each config number, one query looks for the number under the same billtype and one
		// under any other billtype; matches are joined with "，".
		for (DynamicObject mobileBillSummary : mobileBillSummarys) {
			String number = mobileBillSummary.getString("number");
			String billType = mobileBillSummary.getString("billtype_id");

			QFilter filter1 = new QFilter("number", "=", number);
			QFilter filter2 = new QFilter("billtype", "=", billType);
			boolean existsSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[] { filter1, filter2 });
			if (existsSameEntityMBSummary) {
				sameEntityMBSummaryNumbers.append(number).append("，");
			}
			QFilter filter3 = new QFilter("billtype", "!=", billType);
			boolean existsNotSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg",
					new QFilter[] { filter1, filter3 });
			if (existsNotSameEntityMBSummary) {
				notSameEntityMBSummaryNumbers.append(number).append("，");
			}
		}
		// A length above 1 means at least one number was found; the substring drops the trailing
		// comma, so "M1，M2，" becomes "M1，M2". The same-bill error is thrown first, so when both
		// kinds exist the user sees the confirmable one.
		if (sameEntityMBSummaryNumbers.length() > 1) {
			String mBillSummaryCfgNumbers = sameEntityMBSummaryNumbers.substring(0,
					sameEntityMBSummaryNumbers.length() - 1);
			throw new KDBizException(WFErrorCode.existsSameEntityMBSummaryError(mBillSummaryCfgNumbers),
					processNumber);
		}
		if (notSameEntityMBSummaryNumbers.length() > 1) {
			String notSamemBillSummaryCfgNumbers = notSameEntityMBSummaryNumbers.substring(0,
					notSameEntityMBSummaryNumbers.length() - 1);
			throw new KDBizException(WFErrorCode.existsNotSameEntityMBSummaryError(notSamemBillSummaryCfgNumbers),
					processNumber);
		}
	}

	/**
	 * 清空存在的数据的列表
	 */
	private void emptyExistFileListCache() {
		// Storing null clears the entry, so the next importExistData returns at once.
		getPageCache().put(EXIST_FILE_LIST, null);
	}

	/**
	 * 清空缓存
	 */
	private void emptyExistFileNameCache() {
		getPageCache().put(EXIST_FILE_NAME, null);
		// The different-bill list is cleared too, so a later import builds it from scratch.
		getPageCache().put(PROCESS_DIFFERENT_BILL, null);
	}

	/**
	 * 是否有回调操作
	 *
	 * @return
	 */
	private boolean isCallBackDeploy() {
		// Returns the flag that the confirm callbacks set before importExistData.
		return this.isCallBackOperation;
	}

}
