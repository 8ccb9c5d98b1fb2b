/*
 * Holds a lazily created single registry that maps operation keys to implementation classes and,
 * for some keys, to localized display names. The constructor calls register, which fills both maps
 * once, resolving each class by name through TypesContainer. Callers then create operations by key
 * with getOperation, or collect form metadata with getOperationMetas and
 * getExpireOperationMetasByNumbers. Each of these builds a fresh instance per call through the
 * class's no-argument constructor. Display names are read in the language of the current request.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.center.operation.expire.IExpireOperation;

public class OperationsRegister {

	private static final String BOS_WF_ENGINE = "bos-wf-engine";

	private static Log logger = LogFactory.getLog(OperationsRegister.class);

	private static volatile OperationsRegister instance = null;

	private final Map<String, Class<?>> operationClasses = new HashMap<>();
	
	/**
	 * Only setTaskLevel, circulated and Transfer get a name here; any other key makes
	 * getOperationNameByOperationKey return "".
	 */
	private final Map<String, ILocaleString> operationnNames = new HashMap<>();

	private OperationsRegister() {
		register();
	}

	/**
	 * Because the method itself is synchronized, the null check and the creation run under one
	 * lock, so only one instance is built.
	 */
	public static synchronized OperationsRegister getInstance() {
		if (instance == null) {
			synchronized (OperationsRegister.class) {
				instance = new OperationsRegister();
			}
		}
		return instance;
	}

	public void registerOpreationClass(String OperationNumber, String operationClassName) {
		// computeIfAbsent keeps the first class registered for a key; a later call with the same
		// key neither replaces it nor resolves the new class name.
		operationClasses.computeIfAbsent(OperationNumber, k -> TypesContainer.getOrRegister(operationClassName));
	}

	public final void register() {
		registerOpreationClass(OperationKeys.MOVETOFOLDER_PERATION,
				"kd.bos.workflow.engine.task.center.operation.MoveToFolderOperation");
		registerOpreationClass(OperationKeys.SETTASKLEVEL_PERATION,
				"kd.bos.workflow.engine.task.center.operation.SetTaskLevelOperation");
		operationnNames.put(OperationKeys.SETTASKLEVEL_PERATION, WfUtils.getPromptWordLocaleString("设置优先级为: ", "OperationsRegister_1", BOS_WF_ENGINE));
		registerOpreationClass(OperationKeys.CIRCULATED_PERATION,
				"kd.bos.workflow.engine.task.center.operation.CirculatedOperation");
		
		// The circulation and transfer names are computed once, when the single instance is built,
		// so the stored text reflects the configuration at that moment.
		operationnNames.put(OperationKeys.CIRCULATED_PERATION, WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("任务%s给: ", "OperationsRegister_3", BOS_WF_ENGINE), WfConfigurationUtil.getLocalCirculationName()));
		
		registerOpreationClass(OperationKeys.TRANSFER_PERATION,
				"kd.bos.workflow.engine.task.center.operation.TransferOperation");
		
		operationnNames.put(OperationKeys.TRANSFER_PERATION, WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("任务%s给: ", "OperationsRegister_5", BOS_WF_ENGINE), WfConfigurationUtil.getLocalTransferName()));
		
		registerOpreationClass(OperationKeys.SENDMESSAGEEXPIRE,"kd.bos.workflow.engine.task.center.operation.expire.ExpireSendMessageOperation");
		
		registerOpreationClass(OperationKeys.AUTOAUDITEXPIRE,"kd.bos.workflow.engine.task.center.operation.expire.ExpireAutoAuditOperation");
		
		registerOpreationClass(OperationKeys.SKIPEXPIRE,"kd.bos.workflow.engine.task.center.operation.expire.ExpireSkipOperation");
		
		registerOpreationClass(OperationKeys.TRANSFEREXPIRE,"kd.bos.workflow.engine.task.center.operation.expire.ExpireTransferOperation");
	}

	public List<Map<String, Object>> getOperationMetas() {
		List<Map<String, Object>> operations = new ArrayList<Map<String, Object>>();
		// HashMap order is unspecified, so the metadata does not follow registration order. A
		// class that fails to instantiate is logged and left out, and so is an operation whose
		// metadata is null.
		for (Class<?> clasz : this.operationClasses.values()) {
			try {
				IOperation opreation = (IOperation) clasz.newInstance();
				if (opreation instanceof ITaskCenterOperation
						&& ((ITaskCenterOperation) opreation).getOperationMeta() != null) {
					operations.add(((ITaskCenterOperation) opreation).getOperationMeta());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}

		}
		return operations;
	}

	/**
	 * numbers is comma-separated with no trimming; "skipExpire,autoAuditExpire" gives two metas in
	 * that order. One try covers the whole loop, so an unknown key or a failing class ends it
	 * there and returns the metas collected so far.
	 */
	public List<Map<String, Object>> getExpireOperationMetasByNumbers(String numbers) {
		List<Map<String, Object>> operations = new ArrayList<Map<String, Object>>();
		if (WfUtils.isNotEmpty(numbers)) {
			try {
				 String[] numberArr = numbers.split(",");
				 for(String number : numberArr) {
					 IExpireOperation op = (IExpireOperation) (getOperationClass(number)).newInstance();
					 operations.add(op.getOperationMeta());
				 }
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
		}
		return operations;
	}
	
	public Class<?> getOperationClass(String OperationNumber) {
		return this.operationClasses.get(OperationNumber);
	}

	/**
	 * Returns null when instantiation fails with either caught exception; for an unregistered key
	 * clazz is null and newInstance throws NullPointerException, which is not caught here.
	 */
	public IOperation getOperation(String OperationNumber) {
		Class<?> clazz = this.operationClasses.get(OperationNumber);
		IOperation operation = null;
		try {
			operation = (IOperation) clazz.newInstance();
		} catch (InstantiationException e) {
			logger.error(e.getMessage(),e);
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage(),e);
		}
		return operation;
	}
	
	public String getOperationNameByOperationKey(String key) {
		ILocaleString operation =  this.operationnNames.get(key);
		// The name is looked up by the string form of the request language; unknown keys yield "".
		return operation != null ? operation.get(String.valueOf(RequestContext.get().getLang())): "";
	}
}
