/*
 * Assembles a process engine from a configuration object. buildProcessEngine runs init, which
 * fills each component still null with a default in a fixed order, then wraps this configuration
 * in a ProcessEngineImpl. Commands run through an executor whose interceptors are linked into one
 * chain: custom pre interceptors, logging, an optional transaction step from the subclass, the
 * command context step, custom post interceptors and the invoker. Services, helpers and entity
 * managers receive this configuration. Entity managers created here are also registered for lookup
 * by entity name or by class. Values set before init are kept as given; setters after init replace
 * only the field.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngine;
import kd.bos.workflow.engine.ProcessEngineConfiguration;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.comparetype.WfCompareTypeRegister;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventDispatcherImpl;
import kd.bos.workflow.engine.impl.HistoryServiceImpl;
import kd.bos.workflow.engine.impl.ManagementServiceImpl;
import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.RuntimeServiceImpl;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.TaskServiceImpl;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.asyncexecutor.DefaultAsyncJobExecutor;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.ScheduleBasedJobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.bpmn.listener.ListenerNotificationHelper;
import kd.bos.workflow.engine.impl.calculator.CurrentTargetBillMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.MacroParser;
import kd.bos.workflow.engine.impl.calculator.NodeAuditNumberMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.NodeCommentMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.calculator.ProcessMacroParserImpl;
import kd.bos.workflow.engine.impl.calculator.callactivity.CallActivityResultMacroParserImpl;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.el.ExpressionManager;
import kd.bos.workflow.engine.impl.history.DefaultHistoryManager;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutorImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandInterceptor;
import kd.bos.workflow.engine.impl.interceptor.CommandInvoker;
import kd.bos.workflow.engine.impl.interceptor.LogInterceptor;
import kd.bos.workflow.engine.impl.interceptor.Session;
import kd.bos.workflow.engine.impl.jobexecutor.DefaultFailedJobCommandFactory;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.persistence.deploy.DefaultDeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentManager;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionInfoCache;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHelper;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManagerImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.WorksTransferLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.WorksTransferLogEntityManagerImpl;

/**
 * The engine's configuration: builds the command executor and its interceptor chain, the
 * services, the entity managers and the helpers, and hands them out.
 */
public abstract class ProcessEngineConfigurationImpl extends ProcessEngineConfiguration {

	/**
	 * Logs the built engine's name and entity managers whose entity name could not be read.
	 */
	private static final Log logger = LogFactory.getLog(ProcessEngineConfigurationImpl.class);

	// command executor /////////////////////////////////////////////////////////////////////////
	protected CommandConfig defaultCommandConfig;
	/**
	 * Appended by initCommandExecutors as the final element of the chain, after every default and
	 * custom interceptor.
	 */
	protected CommandInterceptor commandInvoker;
	/**
	 * Placed ahead of the default interceptors, so each of them wraps logging, the transaction
	 * step and the command context; read only when commandInterceptors is still null at init.
	 */
	protected List<CommandInterceptor> customPreCommandInterceptors;
	/**
	 * Placed after the default interceptors and immediately before the invoker; read only when
	 * commandInterceptors is still null at init.
	 */
	protected List<CommandInterceptor> customPostCommandInterceptors;
	/**
	 * The full ordered chain. If a list is assigned here before init, it is linked exactly as
	 * given, and neither the custom lists nor the invoker are added to it.
	 */
	protected List<CommandInterceptor> commandInterceptors;
	/**
	 * If preset before init it is kept, and the interceptor list is still assembled but its
	 * elements are not linked to each other.
	 */
	protected CommandExecutor commandExecutor;

	// services /////////////////////////////////////////////////////////////////////////////////
	protected RepositoryService repositoryService;
	/**
	 * Each service is created in initServices when null. Any instance that extends ServiceImpl,
	 * preset or not, then gets the executor and this configuration assigned.
	 */
	protected RuntimeService runtimeService;
	protected TaskService taskService;
	protected HistoryService historyService;
	protected ManagementService managementService;

	// helpers //////////////////////////////////////////////////////////////////////////////////
	protected Clock clock;
	/**
	 * Created as ActivitiEventDispatcherImpl when null; its enabled state is always overwritten
	 * from enableEventDispatcher during init.
	 */
	protected ActivitiEventDispatcher eventDispatcher;
	/**
	 * Applied to the dispatcher during init only, so changing it later has no effect until init
	 * runs again.
	 */
	protected boolean enableEventDispatcher = true;
	protected TaskHelper taskHelper;
	protected ListenerNotificationHelper listenerNotificationHelper;
	protected ParticipantCalculator participantCalculator;
	protected ExpressionManager expressionManager;
	protected MessageService messageService;
	protected JobManager jobManager;
	protected HistoryManager historyManager;
	protected EvtJobManager evtJobManager;
	protected ExecuteJobManager executeJobManager;
	protected FailedJobCommandFactory failedJobCommandFactory;
	protected BillCalculatorExecutor billConversionCalculator;
	protected ProcessInstanceHelper processInstanceHelper;
	protected DeploymentManager deploymentManager;
	/**
	 * Zero or any negative value builds the deployment cache with its no-argument constructor; a
	 * positive value is passed to the cache as its limit.
	 */
	protected int processDefinitionCacheLimit = -1;
	/**
	 * Only stored and handed out here; nothing in init reads it.
	 */
	protected boolean enableProcessDefinitionInfoCache;
	/**
	 * This class has a getter but no setter for it, so it stays false unless a subclass assigns
	 * it.
	 */
	protected boolean executionRelatedEntityCountEnabled;
	/**
	 * A concurrent map keyed by string, whose values map strings to user tasks. The getter returns
	 * this very instance, so all callers share and mutate the same contents.
	 */
	protected Map<String, Map<String, UserTask>> dynModelConfigCache = new ConcurrentHashMap<>();

	// entity managers //////////////////////////////////////////////////////////////////////////
	protected final List<EntityManager<?>> entityManagers = new ArrayList<>();
	/**
	 * Filled by register with the first manager seen for each entity name. It is a plain HashMap
	 * written during init.
	 */
	protected final Map<String, EntityManager<?>> entityManagersByEntityNumber = new HashMap<>();

	/**
	 * Each manager field that is still null at init is created and passed to register by
	 * initEntityManagers. A manager assigned before init is used as given but is not registered,
	 * so the lookups by entity number or class do not see it.
	 */
	protected TaskEntityManager taskEntityManager;
	protected ExecutionEntityManager executionEntityManager;
	protected IdentityLinkEntityManager identityLinkEntityManager;
	protected HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager;
	protected HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager;
	protected HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager;
	protected HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager;
	protected ResourceEntityManager resourceEntityManager;
	protected ProcessDefinitionEntityManager processDefinitionEntityManager;
	protected JobEntityManager jobEntityManager;
	protected DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager;
	protected TimerJobEntityManager timerJobEntityManager;
	protected RuleTaskRelationEntityManager ruleTaskRelationEntityManager;
	protected TaskHandleLogEntityManager taskHandleLogEntityManager;
	protected CommentEntityManager commentEntityManager;
	protected HiUserActInstEntityManager hiUserActInstEntityManager;
	protected ModelEntityManager modelEntityManager;
	protected HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager;
	protected EventSubscriptionEntityManager eventSubscriptionEntityManager;
	protected CirculateRelationEntityManager circulateRelationEntityManager;
	protected BaseDataRefRecordManager baseDataRefRecordManager;
	protected RoleEntityManager roleEntityManager;
	protected FailedJobEntityManager failedJobEntityManager;
	protected ProcessInfoEntityManager processInfoEntityManager;
	protected ExeConversionEntityManager exeConversionEntityManager;
	protected DynamicResourceEntityManager dynamicResourceEntityManager;
	protected DelegateSettingEntityManager delegateSettingEntityManager;
	protected DeadLetterJobEntityManager deadLetterJobEntityManager;
	protected ConditionalRuleEntityManager conditionRuleEntityManager;
	protected ProcessDefinitionInfoEntityManager processDefinitionInfoEntityManager;
	protected ProcessConfigEntityManager processConfigEntityManager;
	protected BillSubjectModelEntityManager billSubjectModelEntityManager;
	protected VariableInstanceEntityManager variableInstanceEntityManager;
	protected SuspendedJobEntityManager suspendedJobEntityManager;
	protected ProcessCategoryEntityManager processCategoryEntityManager;
	protected TaskCenterNavigationEntityManager taskCenterNavigationEntityManager;
	protected ParticipantModelEntityManager participantModelEntityManager;
	protected ParticipantModelCfgEntityManager participantModelCfgEntityManager;
	protected OrgTypeEntityManager orgTypeEntityManager;
	protected OperationLogEntityManager operationLogEntityManager;
	protected HistoricDynamicResourceEntityManager historicDynamicResourceEntityManager;
	protected EvtJobEntityManager evtJobEntityManager;
	protected EvtTimerJobEntityManager evtTimerJobEntityManager;
	protected AuditPointInstanceEntityManager auditPointInstanceEntityManager;
	protected WorksTransferLogEntityManager worksTransferLogEntityManager;
	protected TaskToDoGroupEntityManager taskToDoGroupEntityManager;
	protected TaskMarkEntityManager taskMarkEntityManager;
	protected ResourceRelationEntityManager resourceRelationEntityManager;
	protected ExpressionExtEntityManager expressionExtEntityManager;
	protected ModelModifyLogEntityManager modifyLogEntityManager;
	protected ModelDataChangeLogEntityManager modelDataChangeLogEntityManager;
	protected HistoricFeedbackEntityManager historicFeedbackEntityManager;
	protected HistoricConditionRuleInstanceEntityManager historicConditionRuleInstanceEntityManager;
	protected HistoricAttachmentEntityManager historicAttachmentEntityManager;
	protected FeedbackEntityManager feedbackEntityManager;
	protected EventLogEntryEntityManager eventLogEntryEntityManager;
	protected DurationDetailEntityManager durationDetailEntityManager;
	protected BillPageAttributeConfigEntityManager billPageAttributeConfigEntityManager;

	/**
	 * The async executor is started only after the engine object exists, and only when activation
	 * is on. initAsyncExecutor, run inside init, already creates an executor when none was set.
	 */
	@Override
	public ProcessEngine buildProcessEngine() {
		init();
		ProcessEngineImpl processEngine = new ProcessEngineImpl(this);
		if (asyncExecutorActivate && asyncExecutor != null) {
			asyncExecutor.start();
		}
		logger.info("process engine " + processEngine.getName() + " built");
		return processEngine;
	}

	/**
	 * initServices hands each service the current commandExecutor, so initCommandExecutors must
	 * run first or the services would receive null. Helpers are created before initEntityManagers
	 * runs, so a helper constructor that reads entity managers from this configuration would see
	 * null fields. WfCompareTypeRegister.init runs on every init.
	 */
	protected void init() {
		initClock();
		initCommandExecutors();
		initServices();
		initEventDispatcher();
		initHelpers();
		WfCompareTypeRegister.init();
		initDeployers();
		initEntityManagers();
		initAsyncExecutor();
	}

	// command executor /////////////////////////////////////////////////////////////////////////

	protected void initCommandExecutors() {
		// Only missing pieces are defaulted, so a subclass or caller can preset any of these
		// before init.
		if (defaultCommandConfig == null) {
			defaultCommandConfig = new CommandConfig();
		}
		if (commandInvoker == null) {
			commandInvoker = new CommandInvoker();
		}
		// Example of the built order with one pre and one post interceptor: pre, LogInterceptor,
		// transaction interceptor when the subclass returns one, CommandContextInterceptor, post,
		// CommandInvoker.
		if (commandInterceptors == null) {
			commandInterceptors = new ArrayList<>();
			if (customPreCommandInterceptors != null) {
				commandInterceptors.addAll(customPreCommandInterceptors);
			}
			commandInterceptors.addAll(getDefaultCommandInterceptors());
			if (customPostCommandInterceptors != null) {
				commandInterceptors.addAll(customPostCommandInterceptors);
			}
			// The invoker ends the list, and initInterceptorChain sets no next on the last
			// element.
			commandInterceptors.add(commandInvoker);
		}
		if (commandExecutor == null) {
			// The executor receives only the head of the linked chain; each element reaches the
			// following one through its next.
			commandExecutor = new CommandExecutorImpl(defaultCommandConfig, initInterceptorChain(commandInterceptors));
		}
	}

	/** Logging, the transaction (when the configuration gives one) and the command context. */
	protected List<CommandInterceptor> getDefaultCommandInterceptors() {
		// Chain order here is logging first, then the transaction step, then the command context,
		// so a command context is created inside whatever the transaction interceptor does.
		List<CommandInterceptor> interceptors = new ArrayList<>();
		interceptors.add(new LogInterceptor());
		// The subclass decides; returning null leaves the chain without a transaction step and
		// nothing else changes.
		CommandInterceptor transactionInterceptor = createTransactionInterceptor();
		if (transactionInterceptor != null) {
			interceptors.add(transactionInterceptor);
		}
		interceptors.add(new CommandContextInterceptor(this));
		return interceptors;
	}

	protected CommandInterceptor initInterceptorChain(List<CommandInterceptor> chain) {
		// A null or empty chain is rejected with IllegalStateException before any linking.
		if (chain == null || chain.isEmpty()) {
			throw new IllegalStateException("invalid command interceptor chain configuration: " + chain);
		}
		// Links each element to the one after it, in place, and sets no next on the last. Example:
		// [a, b, c] gives a.next=b and b.next=c, and a is returned.
		for (int i = 0; i < chain.size() - 1; i++) {
			chain.get(i).setNext(chain.get(i + 1));
		}
		return chain.get(0);
	}

	/**
	 * Implemented by each concrete configuration; may return null when commands should run without
	 * a transaction interceptor.
	 */
	public abstract CommandInterceptor createTransactionInterceptor();

	// services /////////////////////////////////////////////////////////////////////////////////

	protected void initServices() {
		// Each service receives this configuration in its constructor; the executor is assigned
		// separately in the loop below.
		if (repositoryService == null) {
			repositoryService = new RepositoryServiceImpl(this);
		}
		if (runtimeService == null) {
			runtimeService = new RuntimeServiceImpl(this);
		}
		if (taskService == null) {
			taskService = new TaskServiceImpl(this);
		}
		if (historyService == null) {
			historyService = new HistoryServiceImpl(this);
		}
		if (managementService == null) {
			managementService = new ManagementServiceImpl(this);
		}
		// Only instances of ServiceImpl are wired. Preset services are rewired too, which
		// overwrites any executor they held with this configuration's executor.
		for (Object service : new Object[] { repositoryService, runtimeService, taskService, historyService, managementService }) {
			if (service instanceof ServiceImpl) {
				((ServiceImpl) service).setCommandExecutor(commandExecutor);
				((ServiceImpl) service).setProcessEngineConfiguration(this);
			}
		}
	}

	// helpers //////////////////////////////////////////////////////////////////////////////////

	protected void initClock() {
		// A new Clock reports the current time until a fixed time is set on it.
		if (clock == null) {
			clock = new Clock();
		}
	}

	/**
	 * A preset dispatcher is kept, but its enabled flag is still set from this configuration.
	 */
	protected void initEventDispatcher() {
		if (eventDispatcher == null) {
			eventDispatcher = new ActivitiEventDispatcherImpl();
		}
		// Runs after initServices, so the dispatcher is created only after the services.
		eventDispatcher.setEnabled(enableEventDispatcher);
	}

	/**
	 * Each helper is created only when null. JobManager, HistoryManager, EvtJobManager and
	 * ExecuteJobManager receive this configuration; the others are built without it.
	 */
	protected void initHelpers() {
		if (taskHelper == null) {
			taskHelper = new TaskHelper();
		}
		if (listenerNotificationHelper == null) {
			listenerNotificationHelper = new ListenerNotificationHelper();
		}
		if (participantCalculator == null) {
			participantCalculator = new ParticipantCalculatorImpl();
		}
		if (expressionManager == null) {
			expressionManager = new ExpressionManager();
		}
		if (messageService == null) {
			messageService = new MessageServiceImpl();
		}
		if (jobManager == null) {
			// The default job manager is schedule based and is given this configuration.
			jobManager = new ScheduleBasedJobManager(this);
		}
		if (historyManager == null) {
			historyManager = new DefaultHistoryManager(this);
		}
		if (evtJobManager == null) {
			evtJobManager = new EvtJobManager(this);
		}
		if (executeJobManager == null) {
			executeJobManager = new ExecuteJobManager(this);
		}
		if (failedJobCommandFactory == null) {
			failedJobCommandFactory = new DefaultFailedJobCommandFactory();
		}
		if (billConversionCalculator == null) {
			billConversionCalculator = new BillCalculatorExecutor();
		}
		if (processInstanceHelper == null) {
			processInstanceHelper = new ProcessInstanceHelper();
		}
	}

	/**
	 * Runs once per init and only when no deployment manager was preset. The process definition
	 * info cache is always created without arguments.
	 */
	protected void initDeployers() {
		if (deploymentManager == null) {
			// Example: a limit of -1 or 0 gives new DefaultDeploymentCache(), while 500 gives new
			// DefaultDeploymentCache(500).
			DefaultDeploymentCache<kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry> cache =
					processDefinitionCacheLimit <= 0 ? new DefaultDeploymentCache<>() : new DefaultDeploymentCache<>(processDefinitionCacheLimit);
			deploymentManager = new DeploymentManager(cache, new ProcessDefinitionInfoCache());
		}
	}

	/**
	 * Public and callable on its own. Each call assigns this configuration to the executor,
	 * whether the executor was just created or preset.
	 */
	public void initAsyncExecutor() {
		if (asyncExecutor == null) {
			asyncExecutor = new DefaultAsyncJobExecutor();
		}
		asyncExecutor.setProcessEngineConfiguration(this);
	}

	/** A new agenda for a command context. */
	public DefaultActivitiEngineAgenda createAgenda(CommandContext commandContext) {
		// Returns a new agenda on every call, bound to the given command context; nothing is
		// cached here.
		return new DefaultActivitiEngineAgenda(commandContext);
	}

	/** Opens the session of the given class for a command context. */
	public Session openSession(Class<?> sessionClass, CommandContext commandContext) {
		// Only DbSqlSession is supported, with a new session per call. Any other class throws
		// IllegalArgumentException, and a null class fails when its name is read for the message.
		if (DbSqlSession.class.equals(sessionClass)) {
			return new DbSqlSession();
		}
		throw new IllegalArgumentException("no session of type " + sessionClass.getName());
	}

	/**
	 * The parser of a macro, chosen by the macro's suffix: "xxxAuditNumber", "xxxComment",
	 * "xxxSubProcessResult" name a node; "currentTargetBill" the bills pushed down from the
	 * business object; any other name is a process macro.
	 */
	public MacroParser getMacroParser(String macro) {
		// A null macro yields a process macro parser built with a null name.
		if (macro == null) {
			return new ProcessMacroParserImpl(macro);
		}
		// The suffix tests are case sensitive and the three suffixes cannot overlap, so their
		// order does not change the outcome. Example: "userTask1AuditNumber" gets the audit number
		// parser and "userTask1Comment" the comment parser.
		if (macro.endsWith("AuditNumber")) {
			return new NodeAuditNumberMacroParserImpl(macro);
		}
		if (macro.endsWith("SubProcessResult")) {
			return new CallActivityResultMacroParserImpl(macro);
		}
		if (macro.endsWith("Comment")) {
			return new NodeCommentMacroParserImpl(macro);
		}
		// Matched ignoring case, so "CurrentTargetBill" also selects this parser, unlike the
		// suffix tests above.
		if ("currentTargetBill".equalsIgnoreCase(macro)) {
			return new CurrentTargetBillMacroParserImpl(macro);
		}
		// Any name matching none of the rules above, such as "initiator", is a process macro.
		// Every call returns a new parser instance.
		return new ProcessMacroParserImpl(macro);
	}

	// entity managers //////////////////////////////////////////////////////////////////////////

	protected <M> M register(M manager) {
		// Objects that are not an EntityManager pass through unchanged and are not recorded
		// anywhere.
		if (manager instanceof EntityManager) {
			EntityManager<?> entityManager = (EntityManager<?>) manager;
			// The list keeps registration order, which is the order getEntityManagerByClass scans.
			entityManagers.add(entityManager);
			// A manager whose getEntityName throws a RuntimeException, or returns null, stays in
			// the list but is not in the name map. For a duplicate name, putIfAbsent keeps the
			// manager registered first.
			try {
				String entityNumber = entityManager.getEntityName();
				if (entityNumber != null) {
					entityManagersByEntityNumber.putIfAbsent(entityNumber, entityManager);
				}
			} catch (RuntimeException e) {
				logger.info("entity manager without entity name: " + manager.getClass().getName());
			}
		}
		// Returning the argument lets initEntityManagers create, register and assign a manager in
		// one expression.
		return manager;
	}

	public EntityManager<?> getEntityManagerByEntityNumber(String entityNumber) {
		// An unknown name, or null, throws IllegalArgumentException; no null key is ever stored by
		// register.
		EntityManager<?> entityManager = entityManagersByEntityNumber.get(entityNumber);
		if (entityManager == null) {
			throw new IllegalArgumentException("no entity manager for entity " + entityNumber);
		}
		return entityManager;
	}

	/** The manager whose entity class is, or is a super type of, the given class. */
	public EntityManager<?> getEntityManagerByClass(Class<?> entityClass) {
		// The first pass looks for an exact class match, so a manager of exactly that class wins
		// over an earlier registered manager of a super type. Managers that do not extend
		// AbstractEntityManager, or that report no managed class, are skipped in both passes.
		for (EntityManager<?> entityManager : entityManagers) {
			if (entityManager instanceof AbstractEntityManager) {
				Class<?> managed = ((AbstractEntityManager<?>) entityManager).getManagedEntityClass();
				if (managed != null && managed.equals(entityClass)) {
					return entityManager;
				}
			}
		}
		// The second pass accepts a manager whose managed class is a super type of the requested
		// one. The first such manager in registration order wins.
		for (EntityManager<?> entityManager : entityManagers) {
			if (entityManager instanceof AbstractEntityManager) {
				Class<?> managed = ((AbstractEntityManager<?>) entityManager).getManagedEntityClass();
				if (managed != null && managed.isAssignableFrom(entityClass)) {
					return entityManager;
				}
			}
		}
		// Reached when neither pass finds a manager; the message names the requested class.
		throw new IllegalArgumentException("no entity manager for class " + entityClass.getName());
	}

	/**
	 * Registration order here sets the order in which getEntityManagerByClass scans managers.
	 * Registering a manager before another one with a wider managed class lets it win the super
	 * type pass.
	 */
	protected void initEntityManagers() {
		if (taskEntityManager == null) {
			taskEntityManager = register(new TaskEntityManagerImpl(this));
		}
		if (executionEntityManager == null) {
			executionEntityManager = register(new ExecutionEntityManagerImpl(this));
		}
		if (identityLinkEntityManager == null) {
			identityLinkEntityManager = register(new IdentityLinkEntityManagerImpl(this));
		}
		if (historicTaskInstanceEntityManager == null) {
			historicTaskInstanceEntityManager = register(new HistoricTaskInstanceEntityManagerImpl(this));
		}
		if (historicActivityInstanceEntityManager == null) {
			historicActivityInstanceEntityManager = register(new HistoricActivityInstanceEntityManagerImpl(this));
		}
		if (historicIdentityLinkEntityManager == null) {
			historicIdentityLinkEntityManager = register(new HistoricIdentityLinkEntityManagerImpl(this));
		}
		if (historicProcessInstanceEntityManager == null) {
			historicProcessInstanceEntityManager = register(new HistoricProcessInstanceEntityManagerImpl(this));
		}
		if (resourceEntityManager == null) {
			resourceEntityManager = register(new ResourceEntityManagerImpl(this));
		}
		if (processDefinitionEntityManager == null) {
			processDefinitionEntityManager = register(new ProcessDefinitionEntityManagerImpl(this));
		}
		if (jobEntityManager == null) {
			jobEntityManager = register(new JobEntityManagerImpl(this));
		}
		if (dynamicConfigSchemeEntityManager == null) {
			dynamicConfigSchemeEntityManager = register(new DynamicConfigSchemeEntityManagerImpl(this));
		}
		if (timerJobEntityManager == null) {
			timerJobEntityManager = register(new TimerJobEntityManagerImpl(this));
		}
		if (ruleTaskRelationEntityManager == null) {
			ruleTaskRelationEntityManager = register(new RuleTaskRelationEntityManagerImpl(this));
		}
		if (taskHandleLogEntityManager == null) {
			taskHandleLogEntityManager = register(new TaskHandleLogEntityManagerImpl(this));
		}
		if (commentEntityManager == null) {
			commentEntityManager = register(new CommentEntityManagerImpl(this));
		}
		if (hiUserActInstEntityManager == null) {
			hiUserActInstEntityManager = register(new HiUserActInstEntityManagerImpl(this));
		}
		if (modelEntityManager == null) {
			modelEntityManager = register(new ModelEntityManagerImpl(this));
		}
		if (historicVariableInstanceEntityManager == null) {
			historicVariableInstanceEntityManager = register(new HistoricVariableInstanceEntityManagerImpl(this));
		}
		if (eventSubscriptionEntityManager == null) {
			eventSubscriptionEntityManager = register(new EventSubscriptionEntityManagerImpl(this));
		}
		if (circulateRelationEntityManager == null) {
			circulateRelationEntityManager = register(new CirculateRelationEntityManagerImpl(this));
		}
		if (baseDataRefRecordManager == null) {
			baseDataRefRecordManager = register(new BaseDataRefRecordManagerImpl(this));
		}
		if (roleEntityManager == null) {
			roleEntityManager = register(new RoleEntityManagerImpl(this));
		}
		if (failedJobEntityManager == null) {
			failedJobEntityManager = register(new FailedJobEntityManagerImpl(this));
		}
		if (processInfoEntityManager == null) {
			processInfoEntityManager = register(new ProcessInfoEntityManagerImpl(this));
		}
		if (exeConversionEntityManager == null) {
			exeConversionEntityManager = register(new ExeConversionEntityManagerImpl(this));
		}
		if (dynamicResourceEntityManager == null) {
			dynamicResourceEntityManager = register(new DynamicResourceEntityManagerImpl(this));
		}
		if (delegateSettingEntityManager == null) {
			delegateSettingEntityManager = register(new DelegateSettingEntityManagerImpl(this));
		}
		if (deadLetterJobEntityManager == null) {
			deadLetterJobEntityManager = register(new DeadLetterJobEntityManagerImpl(this));
		}
		if (conditionRuleEntityManager == null) {
			conditionRuleEntityManager = register(new ConditionalRuleEntityManagerImpl(this));
		}
		if (processDefinitionInfoEntityManager == null) {
			processDefinitionInfoEntityManager = register(new ProcessDefinitionInfoEntityManagerImpl(this));
		}
		if (processConfigEntityManager == null) {
			processConfigEntityManager = register(new ProcessConfigEntityManagerImpl(this));
		}
		if (billSubjectModelEntityManager == null) {
			billSubjectModelEntityManager = register(new BillSubjectModelEntityManagerImpl(this));
		}
		if (variableInstanceEntityManager == null) {
			variableInstanceEntityManager = register(new VariableInstanceEntityManagerImpl(this));
		}
		if (suspendedJobEntityManager == null) {
			suspendedJobEntityManager = register(new SuspendedJobEntityManagerImpl(this));
		}
		if (processCategoryEntityManager == null) {
			processCategoryEntityManager = register(new ProcessCategoryEntityManagerImpl(this));
		}
		if (taskCenterNavigationEntityManager == null) {
			taskCenterNavigationEntityManager = register(new TaskCenterNavigationEntityManagerImpl(this));
		}
		if (participantModelEntityManager == null) {
			participantModelEntityManager = register(new ParticipantModelEntityManagerImpl(this));
		}
		if (participantModelCfgEntityManager == null) {
			participantModelCfgEntityManager = register(new ParticipantModelCfgEntityManagerImpl(this));
		}
		if (orgTypeEntityManager == null) {
			orgTypeEntityManager = register(new OrgTypeEntityManagerImpl(this));
		}
		if (operationLogEntityManager == null) {
			operationLogEntityManager = register(new OperationLogEntityManagerImpl(this));
		}
		if (historicDynamicResourceEntityManager == null) {
			historicDynamicResourceEntityManager = register(new HistoricDynamicResourceEntityManagerImpl(this));
		}
		if (evtJobEntityManager == null) {
			evtJobEntityManager = register(new EvtJobEntityManagerImpl(this));
		}
		if (evtTimerJobEntityManager == null) {
			evtTimerJobEntityManager = register(new EvtTimerJobEntityManagerImpl(this));
		}
		if (auditPointInstanceEntityManager == null) {
			auditPointInstanceEntityManager = register(new AuditPointInstanceEntityManagerImpl(this));
		}
		if (worksTransferLogEntityManager == null) {
			worksTransferLogEntityManager = register(new WorksTransferLogEntityManagerImpl(this));
		}
		if (taskToDoGroupEntityManager == null) {
			taskToDoGroupEntityManager = register(new TaskToDoGroupEntityManagerImpl(this));
		}
		if (taskMarkEntityManager == null) {
			taskMarkEntityManager = register(new TaskMarkEntityManagerImpl(this));
		}
		if (resourceRelationEntityManager == null) {
			resourceRelationEntityManager = register(new ResourceRelationEntityManagerImpl(this));
		}
		if (expressionExtEntityManager == null) {
			expressionExtEntityManager = register(new ExpressionExtEntityManagerImpl(this));
		}
		if (modifyLogEntityManager == null) {
			modifyLogEntityManager = register(new ModelModifyLogEntityManagerImpl(this));
		}
		if (modelDataChangeLogEntityManager == null) {
			modelDataChangeLogEntityManager = register(new ModelDataChangeLogEntityManagerImpl(this));
		}
		if (historicFeedbackEntityManager == null) {
			historicFeedbackEntityManager = register(new HistoricFeedbackEntityManagerImpl(this));
		}
		if (historicConditionRuleInstanceEntityManager == null) {
			historicConditionRuleInstanceEntityManager = register(new HistoricConditionRuleInstanceEntityManagerImpl(this));
		}
		if (historicAttachmentEntityManager == null) {
			historicAttachmentEntityManager = register(new HistoricAttachmentEntityManagerImpl(this));
		}
		if (feedbackEntityManager == null) {
			feedbackEntityManager = register(new FeedbackEntityManagerImpl(this));
		}
		if (eventLogEntryEntityManager == null) {
			eventLogEntryEntityManager = register(new EventLogEntryEntityManagerImpl(this));
		}
		if (durationDetailEntityManager == null) {
			durationDetailEntityManager = register(new DurationDetailEntityManagerImpl(this));
		}
		if (billPageAttributeConfigEntityManager == null) {
			billPageAttributeConfigEntityManager = register(new BillPageAttributeConfigEntityManagerImpl(this));
		}
		// These two managers are created and registered on every call with no field holding them,
		// so they are reachable only through the lookups by entity number or class.
		register(new kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntityManagerImpl(this));
		register(new kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntityManagerImpl(this));
	}

	// getters //////////////////////////////////////////////////////////////////////////////////

	public CommandExecutor getCommandExecutor() {
		// Null before init unless preset; services keep the executor they were given in
		// initServices.
		return commandExecutor;
	}

	/**
	 * Set before init, the given executor is kept and the interceptor list is not linked. Set
	 * after init, services that extend ServiceImpl still hold the earlier executor, because they
	 * are only wired in initServices.
	 */
	public void setCommandExecutor(CommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	/**
	 * Null until initCommandExecutors runs. There is no setter, so only a subclass can replace the
	 * default before init.
	 */
	public CommandConfig getDefaultCommandConfig() {
		return defaultCommandConfig;
	}

	/**
	 * Returns the list itself. After init, changing it does not alter the chain, because the chain
	 * was copied into a separate list.
	 */
	public List<CommandInterceptor> getCustomPreCommandInterceptors() {
		return customPreCommandInterceptors;
	}

	/**
	 * Takes effect only when set before init and only when no full commandInterceptors list has
	 * been preset.
	 */
	public void setCustomPreCommandInterceptors(List<CommandInterceptor> customPreCommandInterceptors) {
		this.customPreCommandInterceptors = customPreCommandInterceptors;
	}

	public List<CommandInterceptor> getCustomPostCommandInterceptors() {
		return customPostCommandInterceptors;
	}

	/**
	 * Same timing rule as the pre interceptors. These run after the command context interceptor
	 * and just before the invoker.
	 */
	public void setCustomPostCommandInterceptors(List<CommandInterceptor> customPostCommandInterceptors) {
		this.customPostCommandInterceptors = customPostCommandInterceptors;
	}

	/**
	 * Like the other service getters, returns null until initServices has run, unless a service
	 * was preset.
	 */
	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public HistoryService getHistoryService() {
		return historyService;
	}

	public ManagementService getManagementService() {
		return managementService;
	}

	/**
	 * Null before init unless set; after init it is the clock the engine reads for the current
	 * time.
	 */
	public Clock getClock() {
		return clock;
	}

	/**
	 * Set before init, initClock keeps the given clock. Set after init, it replaces the field for
	 * later readers only.
	 */
	public void setClock(Clock clock) {
		this.clock = clock;
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		return eventDispatcher;
	}

	/**
	 * Set after init, the new dispatcher's enabled flag is not updated from enableEventDispatcher,
	 * since that only happens during init.
	 */
	public void setEventDispatcher(ActivitiEventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
	}

	/**
	 * The helper getters return null before init unless a helper was preset.
	 */
	public TaskHelper getTaskHelper() {
		return taskHelper;
	}

	public ListenerNotificationHelper getListenerNotificationHelper() {
		return listenerNotificationHelper;
	}

	/**
	 * ParticipantCalculatorImpl unless another calculator was assigned before init.
	 */
	public ParticipantCalculator getParticipantCalculator() {
		return participantCalculator;
	}

	public ExpressionManager getExpressionManager() {
		return expressionManager;
	}

	public MessageService getMessageService() {
		return messageService;
	}

	/**
	 * ScheduleBasedJobManager unless another manager was assigned before init.
	 */
	public JobManager getJobManager() {
		return jobManager;
	}

	public HistoryManager getHistoryManager() {
		return historyManager;
	}

	public EvtJobManager getEvtJobManager() {
		return evtJobManager;
	}

	public ExecuteJobManager getExecuteJobManager() {
		return executeJobManager;
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return failedJobCommandFactory;
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return billConversionCalculator;
	}

	public ProcessInstanceHelper getProcessInstanceHelper() {
		return processInstanceHelper;
	}

	/**
	 * Built in initDeployers with a cache sized from processDefinitionCacheLimit; null before init
	 * unless preset.
	 */
	public DeploymentManager getDeploymentManager() {
		return deploymentManager;
	}

	public boolean isEnableProcessDefinitionInfoCache() {
		return enableProcessDefinitionInfoCache;
	}

	/**
	 * Only the flag is stored; init does not read it.
	 */
	public void setEnableProcessDefinitionInfoCache(boolean enableProcessDefinitionInfoCache) {
		this.enableProcessDefinitionInfoCache = enableProcessDefinitionInfoCache;
	}

	public boolean isExecutionRelatedEntityCountEnabled() {
		return executionRelatedEntityCountEnabled;
	}

	/**
	 * The same concurrent map on every call, so writes by one caller are visible to all.
	 */
	public Map<String, Map<String, UserTask>> getDynModelConfigCache() {
		return dynModelConfigCache;
	}

	/**
	 * Null before init unless preset; otherwise the TaskEntityManagerImpl created and registered
	 * during init.
	 */
	public TaskEntityManager getTaskEntityManager() {
		return taskEntityManager;
	}

	/**
	 * After init this swaps only the field. The manager registered during init stays in the list
	 * and in the name map, so lookups by entity number or class still return it.
	 */
	public void setTaskEntityManager(TaskEntityManager taskEntityManager) {
		this.taskEntityManager = taskEntityManager;
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return executionEntityManager;
	}

	public void setExecutionEntityManager(ExecutionEntityManager executionEntityManager) {
		this.executionEntityManager = executionEntityManager;
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return identityLinkEntityManager;
	}

	public void setIdentityLinkEntityManager(IdentityLinkEntityManager identityLinkEntityManager) {
		this.identityLinkEntityManager = identityLinkEntityManager;
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return historicTaskInstanceEntityManager;
	}

	/**
	 * Set before init, this manager is used as given and is not passed to register, so lookups by
	 * entity number or class only find a manager that was registered.
	 */
	public void setHistoricTaskInstanceEntityManager(HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager) {
		this.historicTaskInstanceEntityManager = historicTaskInstanceEntityManager;
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return historicActivityInstanceEntityManager;
	}

	public void setHistoricActivityInstanceEntityManager(HistoricActivityInstanceEntityManager historicActivityInstanceEntityManager) {
		this.historicActivityInstanceEntityManager = historicActivityInstanceEntityManager;
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return historicIdentityLinkEntityManager;
	}

	public void setHistoricIdentityLinkEntityManager(HistoricIdentityLinkEntityManager historicIdentityLinkEntityManager) {
		this.historicIdentityLinkEntityManager = historicIdentityLinkEntityManager;
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return historicProcessInstanceEntityManager;
	}

	public void setHistoricProcessInstanceEntityManager(HistoricProcessInstanceEntityManager historicProcessInstanceEntityManager) {
		this.historicProcessInstanceEntityManager = historicProcessInstanceEntityManager;
	}

	public ResourceEntityManager getResourceEntityManager() {
		return resourceEntityManager;
	}

	public void setResourceEntityManager(ResourceEntityManager resourceEntityManager) {
		this.resourceEntityManager = resourceEntityManager;
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processDefinitionEntityManager;
	}

	public void setProcessDefinitionEntityManager(ProcessDefinitionEntityManager processDefinitionEntityManager) {
		this.processDefinitionEntityManager = processDefinitionEntityManager;
	}

	/**
	 * As with the other manager getters, the value is either preset or the default created in
	 * initEntityManagers.
	 */
	public JobEntityManager getJobEntityManager() {
		return jobEntityManager;
	}

	public void setJobEntityManager(JobEntityManager jobEntityManager) {
		this.jobEntityManager = jobEntityManager;
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return dynamicConfigSchemeEntityManager;
	}

	public void setDynamicConfigSchemeEntityManager(DynamicConfigSchemeEntityManager dynamicConfigSchemeEntityManager) {
		this.dynamicConfigSchemeEntityManager = dynamicConfigSchemeEntityManager;
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return timerJobEntityManager;
	}

	public void setTimerJobEntityManager(TimerJobEntityManager timerJobEntityManager) {
		this.timerJobEntityManager = timerJobEntityManager;
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return ruleTaskRelationEntityManager;
	}

	public void setRuleTaskRelationEntityManager(RuleTaskRelationEntityManager ruleTaskRelationEntityManager) {
		this.ruleTaskRelationEntityManager = ruleTaskRelationEntityManager;
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return taskHandleLogEntityManager;
	}

	public void setTaskHandleLogEntityManager(TaskHandleLogEntityManager taskHandleLogEntityManager) {
		this.taskHandleLogEntityManager = taskHandleLogEntityManager;
	}

	public CommentEntityManager getCommentEntityManager() {
		return commentEntityManager;
	}

	public void setCommentEntityManager(CommentEntityManager commentEntityManager) {
		this.commentEntityManager = commentEntityManager;
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return hiUserActInstEntityManager;
	}

	public void setHiUserActInstEntityManager(HiUserActInstEntityManager hiUserActInstEntityManager) {
		this.hiUserActInstEntityManager = hiUserActInstEntityManager;
	}

	public ModelEntityManager getModelEntityManager() {
		return modelEntityManager;
	}

	public void setModelEntityManager(ModelEntityManager modelEntityManager) {
		this.modelEntityManager = modelEntityManager;
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return historicVariableInstanceEntityManager;
	}

	public void setHistoricVariableInstanceEntityManager(HistoricVariableInstanceEntityManager historicVariableInstanceEntityManager) {
		this.historicVariableInstanceEntityManager = historicVariableInstanceEntityManager;
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return eventSubscriptionEntityManager;
	}

	public void setEventSubscriptionEntityManager(EventSubscriptionEntityManager eventSubscriptionEntityManager) {
		this.eventSubscriptionEntityManager = eventSubscriptionEntityManager;
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return circulateRelationEntityManager;
	}

	public void setCirculateRelationEntityManager(CirculateRelationEntityManager circulateRelationEntityManager) {
		this.circulateRelationEntityManager = circulateRelationEntityManager;
	}

	public BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return baseDataRefRecordManager;
	}

	public void setBaseDataRefRecordManager(BaseDataRefRecordManager baseDataRefRecordManager) {
		this.baseDataRefRecordManager = baseDataRefRecordManager;
	}

	public RoleEntityManager getRoleEntityManager() {
		return roleEntityManager;
	}

	public void setRoleEntityManager(RoleEntityManager roleEntityManager) {
		this.roleEntityManager = roleEntityManager;
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return failedJobEntityManager;
	}

	public void setFailedJobEntityManager(FailedJobEntityManager failedJobEntityManager) {
		this.failedJobEntityManager = failedJobEntityManager;
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processInfoEntityManager;
	}

	public void setProcessInfoEntityManager(ProcessInfoEntityManager processInfoEntityManager) {
		this.processInfoEntityManager = processInfoEntityManager;
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return exeConversionEntityManager;
	}

	public void setExeConversionEntityManager(ExeConversionEntityManager exeConversionEntityManager) {
		this.exeConversionEntityManager = exeConversionEntityManager;
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return dynamicResourceEntityManager;
	}

	public void setDynamicResourceEntityManager(DynamicResourceEntityManager dynamicResourceEntityManager) {
		this.dynamicResourceEntityManager = dynamicResourceEntityManager;
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return delegateSettingEntityManager;
	}

	public void setDelegateSettingEntityManager(DelegateSettingEntityManager delegateSettingEntityManager) {
		this.delegateSettingEntityManager = delegateSettingEntityManager;
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return deadLetterJobEntityManager;
	}

	public void setDeadLetterJobEntityManager(DeadLetterJobEntityManager deadLetterJobEntityManager) {
		this.deadLetterJobEntityManager = deadLetterJobEntityManager;
	}

	/**
	 * Returns the ConditionalRuleEntityManager created and registered as
	 * conditionRuleEntityManager during init, unless one was preset.
	 */
	public ConditionalRuleEntityManager getConditionRuleEntityManager() {
		return conditionRuleEntityManager;
	}

	public void setConditionRuleEntityManager(ConditionalRuleEntityManager conditionRuleEntityManager) {
		this.conditionRuleEntityManager = conditionRuleEntityManager;
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processDefinitionInfoEntityManager;
	}

	public void setProcessDefinitionInfoEntityManager(ProcessDefinitionInfoEntityManager processDefinitionInfoEntityManager) {
		this.processDefinitionInfoEntityManager = processDefinitionInfoEntityManager;
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processConfigEntityManager;
	}

	public void setProcessConfigEntityManager(ProcessConfigEntityManager processConfigEntityManager) {
		this.processConfigEntityManager = processConfigEntityManager;
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return billSubjectModelEntityManager;
	}

	/**
	 * Like the other entity manager setters: set before init it suppresses the default and its
	 * registration; set after init it leaves the registered manager in place for lookups.
	 */
	public void setBillSubjectModelEntityManager(BillSubjectModelEntityManager billSubjectModelEntityManager) {
		this.billSubjectModelEntityManager = billSubjectModelEntityManager;
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return variableInstanceEntityManager;
	}

	public void setVariableInstanceEntityManager(VariableInstanceEntityManager variableInstanceEntityManager) {
		this.variableInstanceEntityManager = variableInstanceEntityManager;
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return suspendedJobEntityManager;
	}

	public void setSuspendedJobEntityManager(SuspendedJobEntityManager suspendedJobEntityManager) {
		this.suspendedJobEntityManager = suspendedJobEntityManager;
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processCategoryEntityManager;
	}

	public void setProcessCategoryEntityManager(ProcessCategoryEntityManager processCategoryEntityManager) {
		this.processCategoryEntityManager = processCategoryEntityManager;
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return taskCenterNavigationEntityManager;
	}

	public void setTaskCenterNavigationEntityManager(TaskCenterNavigationEntityManager taskCenterNavigationEntityManager) {
		this.taskCenterNavigationEntityManager = taskCenterNavigationEntityManager;
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return participantModelEntityManager;
	}

	public void setParticipantModelEntityManager(ParticipantModelEntityManager participantModelEntityManager) {
		this.participantModelEntityManager = participantModelEntityManager;
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return participantModelCfgEntityManager;
	}

	public void setParticipantModelCfgEntityManager(ParticipantModelCfgEntityManager participantModelCfgEntityManager) {
		this.participantModelCfgEntityManager = participantModelCfgEntityManager;
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return orgTypeEntityManager;
	}

	public void setOrgTypeEntityManager(OrgTypeEntityManager orgTypeEntityManager) {
		this.orgTypeEntityManager = orgTypeEntityManager;
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return operationLogEntityManager;
	}

	public void setOperationLogEntityManager(OperationLogEntityManager operationLogEntityManager) {
		this.operationLogEntityManager = operationLogEntityManager;
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return historicDynamicResourceEntityManager;
	}

	public void setHistoricDynamicResourceEntityManager(HistoricDynamicResourceEntityManager historicDynamicResourceEntityManager) {
		this.historicDynamicResourceEntityManager = historicDynamicResourceEntityManager;
	}

	/**
	 * The evt job managers are created in the same pass as the other entity managers.
	 */
	public EvtJobEntityManager getEvtJobEntityManager() {
		return evtJobEntityManager;
	}

	public void setEvtJobEntityManager(EvtJobEntityManager evtJobEntityManager) {
		this.evtJobEntityManager = evtJobEntityManager;
	}

	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return evtTimerJobEntityManager;
	}

	public void setEvtTimerJobEntityManager(EvtTimerJobEntityManager evtTimerJobEntityManager) {
		this.evtTimerJobEntityManager = evtTimerJobEntityManager;
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return auditPointInstanceEntityManager;
	}

	public void setAuditPointInstanceEntityManager(AuditPointInstanceEntityManager auditPointInstanceEntityManager) {
		this.auditPointInstanceEntityManager = auditPointInstanceEntityManager;
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return worksTransferLogEntityManager;
	}

	public void setWorksTransferLogEntityManager(WorksTransferLogEntityManager worksTransferLogEntityManager) {
		this.worksTransferLogEntityManager = worksTransferLogEntityManager;
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return taskToDoGroupEntityManager;
	}

	public void setTaskToDoGroupEntityManager(TaskToDoGroupEntityManager taskToDoGroupEntityManager) {
		this.taskToDoGroupEntityManager = taskToDoGroupEntityManager;
	}

	public TaskMarkEntityManager getTaskMarkEntityManager() {
		return taskMarkEntityManager;
	}

	public void setTaskMarkEntityManager(TaskMarkEntityManager taskMarkEntityManager) {
		this.taskMarkEntityManager = taskMarkEntityManager;
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return resourceRelationEntityManager;
	}

	public void setResourceRelationEntityManager(ResourceRelationEntityManager resourceRelationEntityManager) {
		this.resourceRelationEntityManager = resourceRelationEntityManager;
	}

	/**
	 * Returns the ModelModifyLogEntityManager held in modifyLogEntityManager; it is created as
	 * ModelModifyLogEntityManagerImpl when still null at init.
	 */
	public ModelModifyLogEntityManager getModifyLogEntityManager() {
		return modifyLogEntityManager;
	}

	public void setModifyLogEntityManager(ModelModifyLogEntityManager modifyLogEntityManager) {
		this.modifyLogEntityManager = modifyLogEntityManager;
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return modelDataChangeLogEntityManager;
	}

	public void setModelDataChangeLogEntityManager(ModelDataChangeLogEntityManager modelDataChangeLogEntityManager) {
		this.modelDataChangeLogEntityManager = modelDataChangeLogEntityManager;
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return historicFeedbackEntityManager;
	}

	public void setHistoricFeedbackEntityManager(HistoricFeedbackEntityManager historicFeedbackEntityManager) {
		this.historicFeedbackEntityManager = historicFeedbackEntityManager;
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return historicConditionRuleInstanceEntityManager;
	}

	public void setHistoricConditionRuleInstanceEntityManager(HistoricConditionRuleInstanceEntityManager historicConditionRuleInstanceEntityManager) {
		this.historicConditionRuleInstanceEntityManager = historicConditionRuleInstanceEntityManager;
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return historicAttachmentEntityManager;
	}

	public void setHistoricAttachmentEntityManager(HistoricAttachmentEntityManager historicAttachmentEntityManager) {
		this.historicAttachmentEntityManager = historicAttachmentEntityManager;
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return feedbackEntityManager;
	}

	public void setFeedbackEntityManager(FeedbackEntityManager feedbackEntityManager) {
		this.feedbackEntityManager = feedbackEntityManager;
	}

	public EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return eventLogEntryEntityManager;
	}

	public void setEventLogEntryEntityManager(EventLogEntryEntityManager eventLogEntryEntityManager) {
		this.eventLogEntryEntityManager = eventLogEntryEntityManager;
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return durationDetailEntityManager;
	}

	public void setDurationDetailEntityManager(DurationDetailEntityManager durationDetailEntityManager) {
		this.durationDetailEntityManager = durationDetailEntityManager;
	}

	/**
	 * The last manager created under a field in initEntityManagers. The two managers registered
	 * after it have no field and no getter.
	 */
	public BillPageAttributeConfigEntityManager getBillPageAttributeConfigEntityManager() {
		return billPageAttributeConfigEntityManager;
	}

	/**
	 * Replacing it after init does not update the registry entries that the lookups by entity
	 * number or class read.
	 */
	public void setBillPageAttributeConfigEntityManager(BillPageAttributeConfigEntityManager billPageAttributeConfigEntityManager) {
		this.billPageAttributeConfigEntityManager = billPageAttributeConfigEntityManager;
	}
}
