/*
 * Holds what one engine command needs while it runs, and ends it in a fixed order. The constructor
 * asks the configuration for an agenda bound to this context. Sessions are opened lazily by class
 * and kept in opening order, and attributes and the position cache live only as long as the
 * context. close() runs the closing listeners, flushes the sessions unless an exception is already
 * recorded, and runs the after-flush listeners. It then runs either the failure or the closed
 * listeners, always closes the sessions, and at the end rethrows the first recorded exception.
 */
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.DefaultActivitiEngineAgenda;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.bpm.calculator.BillCalculatorExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.jobexecutor.FailedJobCommandFactory;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.runtime.ExecuteJobManager;
import kd.bos.bec.engine.persistence.job.EvtJobEntityManager;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricFeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.SuspendedJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillPageAttributeConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ModelDataChangeLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.WorksTransferLogEntityManager;

/**
 * The context one command runs in: hands out the configuration, the entity managers and the
 * agenda, keeps sessions, attributes and caches for the command, and on close flushes the
 * sessions and tells its close listeners.
 */
public class CommandContext {

	/**
	 * Used only at info level: for errors while closing, for masked exceptions and for failing
	 * close-failure listeners.
	 */
	private static final Log logger = LogFactory.getLog(CommandContext.class);

	/**
	 * Read only by getCommand and to name the command in the wrapper built by
	 * rethrowExceptionIfNeeded.
	 */
	protected Command<?> command;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Created once in the constructor and never replaced, so every caller of getAgenda during this
	 * command shares one agenda.
	 */
	protected DefaultActivitiEngineAgenda agenda;
	protected AbstractOperation agendaOperation;
	/**
	 * A LinkedHashMap, so sessions are flushed and closed in the order they were first requested
	 * through getSession; there is one session per requested class.
	 */
	protected Map<Class<?>, Session> sessions = new LinkedHashMap<>();
	/**
	 * Null until the first addAttribute call, which is why getAttribute checks for null.
	 */
	protected Map<String, Object> attributes;
	/**
	 * Null until the first listener is added; each phase loop checks for null, and
	 * getCloseListeners may return null.
	 */
	protected List<CommandContextCloseListener> closeListeners;
	/**
	 * The first Throwable passed to exception(). While it is non-null, close() skips flushing and
	 * ends by rethrowing it.
	 */
	protected Throwable exception;
	/**
	 * Only stored here; nothing in this class reads it.
	 */
	protected boolean reused;
	protected boolean getNextNodeCmd;
	protected DynamicObject parsedBusinessObject;
	protected List<ExecutionEntity> withdrawExes;
	/**
	 * Keyed by user id and filled by putUserPosoitionCache. It is never cleared, so entries live
	 * as long as this context.
	 */
	protected Map<Long, ParticipantPositionEntity> userPositionCache = new HashMap<>();

	public CommandContext(Command<?> command, ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.command = command;
		this.processEngineConfiguration = processEngineConfiguration;
		// The agenda receives this context before the constructor returns. The field initializers
		// and the two assignments above have already run, so the context it sees already has its
		// command, configuration, sessions map and cache.
		this.agenda = processEngineConfiguration.createAgenda(this);
	}

	/**
	 * Flushes the sessions and closes them, telling the close listeners of each phase. An exception
	 * met on the way is kept and rethrown at the end.
	 */
	public void close() {
		// The outermost catch records anything thrown by the inner handlers or by closeSessions,
		// so close() itself throws only through the rethrow at its end.
		try {
			try {
				try {
					executeCloseListenersClosing();
					// If the command already recorded an exception, nothing is flushed, so a
					// failed command's session changes are not flushed; the closing listeners have
					// still run first.
					if (exception == null) {
						flushSessions();
					}
				} catch (Throwable exception) {
					// The catch parameter shadows the field, so this records the throwable just
					// caught; the field changes only through exception().
					exception(exception);
				} finally {
					try {
						// Here the name refers to the field again. The after-flush phase therefore
						// runs only when nothing has been recorded, whether before close(), in the
						// closing phase or during the flush.
						if (exception == null) {
							executeCloseListenersAfterSessionFlushed();
						}
					} catch (Throwable exception) {
						exception(exception);
					}
					// Exactly one of the two final phases runs: the failure listeners when any
					// exception is recorded, the closed listeners otherwise.
					if (exception != null) {
						logException();
						executeCloseListenersCloseFailure();
					} else {
						executeCloseListenersClosed();
					}
				}
			} catch (Throwable exception) {
				exception(exception);
			} finally {
				// In a finally block, so the sessions are closed whatever happened in the listener
				// phases or the flush.
				closeSessions();
			}
		} catch (Throwable exception) {
			exception(exception);
		}
		// Example: a flush throws an IllegalStateException. It is recorded, the close-failure
		// listeners run, the sessions close, and that same IllegalStateException is thrown from
		// here.
		if (exception != null) {
			rethrowExceptionIfNeeded();
		}
	}

	protected void logException() {
		// String concatenation uses the exception's toString, so only its class and message are
		// logged, not its stack trace.
		logger.info("Error while closing command context: " + exception);
	}

	protected void rethrowExceptionIfNeeded() {
		if (exception instanceof Error) {
			throw (Error) exception;
		} else if (exception instanceof RuntimeException) {
			throw (RuntimeException) exception;
		} else {
			// Only checked throwables reach this branch. They are wrapped so close() needs no
			// throws clause, and the message names the command through its toString.
			throw new RuntimeException("exception while executing command " + command, exception);
		}
	}

	public void addCloseListener(CommandContextCloseListener commandContextCloseListener) {
		// The list is created on the first call. Listeners are kept in the order they were added,
		// duplicates included, and each phase calls them in that order.
		if (closeListeners == null) {
			closeListeners = new ArrayList<>(1);
		}
		closeListeners.add(commandContextCloseListener);
	}

	/**
	 * Returns the live list, or null when no listener was ever added.
	 */
	public List<CommandContextCloseListener> getCloseListeners() {
		return closeListeners;
	}

	protected void executeCloseListenersClosing() {
		if (closeListeners != null) {
			// a listener may add further listeners while closing
			for (int i = 0; i < closeListeners.size(); i++) {
				closeListeners.get(i).closing(this);
			}
		}
	}

	protected void executeCloseListenersAfterSessionFlushed() {
		if (closeListeners != null) {
			// As in the closing phase, the size is read on each pass, so listeners added during
			// this phase are reached too. A throw here stops the loop and is recorded by close().
			for (int i = 0; i < closeListeners.size(); i++) {
				closeListeners.get(i).afterSessionsFlush(this);
			}
		}
	}

	protected void executeCloseListenersClosed() {
		if (closeListeners != null) {
			for (int i = 0; i < closeListeners.size(); i++) {
				try {
					// Each listener is guarded on its own, so one failing closed listener does not
					// stop the rest. Its error is recorded and then rethrown at the end of
					// close(), even though the sessions were already flushed.
					closeListeners.get(i).closed(this);
				} catch (Throwable e) {
					exception(e);
				}
			}
		}
	}

	protected void executeCloseListenersCloseFailure() {
		if (closeListeners != null) {
			for (int i = 0; i < closeListeners.size(); i++) {
				try {
					// Failures here are only logged, never recorded, so the exception that led to
					// the failure phase stays the one close() rethrows.
					closeListeners.get(i).closeFailure(this);
				} catch (Throwable e) {
					logger.info("Error in close failure listener: " + e);
				}
			}
		}
	}

	protected void flushSessions() {
		// Iterates a copy of the values, so a session opened through getSession during a flush
		// does not disturb the loop; such a session is not flushed in this pass. A flush that
		// throws ends the loop, and the later sessions stay unflushed.
		for (Session session : new ArrayList<>(sessions.values())) {
			session.flush();
		}
	}

	protected void closeSessions() {
		// Iterates the live map and guards each close, so a failing session does not keep the
		// later ones open; each failure goes through exception().
		for (Session session : sessions.values()) {
			try {
				session.close();
			} catch (Throwable exception) {
				exception(exception);
			}
		}
	}

	/**
	 * Keeps the first exception; later ones are only logged.
	 */
	public void exception(Throwable exception) {
		// Example: a flush fails with A, then a session close fails with B. A is kept and
		// rethrown, and B is only logged.
		if (this.exception == null) {
			this.exception = exception;
		} else {
			logger.info("masked exception in command context: " + exception);
		}
	}

	public Throwable getException() {
		return exception;
	}

	/** Forgets the kept exception (it was handed on to the caller of a nested command). */
	public void resetException() {
		// After this, a later close() flushes normally and does not rethrow the forgotten
		// exception.
		this.exception = null;
	}

	public <T extends Session> T getSession(Class<T> sessionClass) {
		// Keyed by the requested class, so asking twice for the same class returns the same
		// session instead of opening another.
		Session session = sessions.get(sessionClass);
		if (session == null) {
			// The new session is opened with this context and goes last in the map, which puts it
			// last in flush and close order.
			session = processEngineConfiguration.openSession(sessionClass, this);
			sessions.put(sessionClass, session);
		}
		// Class.cast checks the type at runtime and throws ClassCastException if the stored
		// session is not of the requested class.
		return sessionClass.cast(session);
	}

	public Map<Class<?>, Session> getSessions() {
		return sessions;
	}

	public DbSqlSession getDbSqlSession() {
		return getSession(DbSqlSession.class);
	}

	public void addAttribute(String key, Object value) {
		// Created lazily; a put with an existing key replaces the earlier value.
		if (attributes == null) {
			attributes = new HashMap<>(1);
		}
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		// Returns null both for a missing key and when no attribute was ever added.
		return attributes == null ? null : attributes.get(key);
	}

	public Command<?> getCommand() {
		return command;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public DefaultActivitiEngineAgenda getAgenda() {
		return agenda;
	}

	/** The agenda operation running now. */
	public AbstractOperation getAgendaOperation() {
		return agendaOperation;
	}

	public void setAgendaOperation(AbstractOperation agendaOperation) {
		this.agendaOperation = agendaOperation;
	}

	public boolean isReused() {
		return reused;
	}

	public void setReused(boolean reused) {
		this.reused = reused;
	}

	/** Whether this context only predicts the next nodes (no real handling). */
	public boolean isGetNextNodeCmd() {
		return getNextNodeCmd;
	}

	public void setGetNextNodeCmd(boolean getNextNodeCmd) {
		this.getNextNodeCmd = getNextNodeCmd;
	}

	public DynamicObject getParsedBusinessObject() {
		return parsedBusinessObject;
	}

	public void setParsedBusinessObject(DynamicObject parsedBusinessObject) {
		this.parsedBusinessObject = parsedBusinessObject;
	}

	/**
	 * Null until set; the setter keeps the given list itself, not a copy.
	 */
	public List<ExecutionEntity> getWithdrawExes() {
		return withdrawExes;
	}

	public void setWithdrawExes(List<ExecutionEntity> withdrawExes) {
		this.withdrawExes = withdrawExes;
	}

	/** Caches a user's position for the rest of this command. */
	public void putUserPosoitionCache(ParticipantPositionEntity participantPositionEntity) {
		// An entry without a user id is ignored, since the map is keyed by that id; a second entry
		// for the same user replaces the first.
		if (participantPositionEntity != null && participantPositionEntity.getUserId() != null) {
			userPositionCache.put(participantPositionEntity.getUserId(), participantPositionEntity);
		}
	}

	public ParticipantPositionEntity getUserPosoitionCache(Long userId) {
		// A null id returns null without touching the map.
		return userId == null ? null : userPositionCache.get(userId);
	}

	public ActivitiEventDispatcher getEventDispatcher() {
		// From here on the getters keep nothing themselves: each call asks the configuration, so
		// it returns whatever the configuration holds at that moment.
		return processEngineConfiguration.getEventDispatcher();
	}

	public MessageService getMessageService() {
		return processEngineConfiguration.getMessageService();
	}

	public JobManager getJobManager() {
		return processEngineConfiguration.getJobManager();
	}

	public HistoryManager getHistoryManager() {
		return processEngineConfiguration.getHistoryManager();
	}

	public EvtJobManager getEvtJobManager() {
		return processEngineConfiguration.getEvtJobManager();
	}

	public ExecuteJobManager getExecuteJobManager() {
		return processEngineConfiguration.getExecuteJobManager();
	}

	public FailedJobCommandFactory getFailedJobCommandFactory() {
		return processEngineConfiguration.getFailedJobCommandFactory();
	}

	public BillCalculatorExecutor getBillConversionCalculator() {
		return processEngineConfiguration.getBillConversionCalculator();
	}

	@SuppressWarnings("unchecked")
	public <E extends kd.bos.workflow.engine.impl.persistence.entity.Entity> EntityManager<E> getEntityManagerByEntityNumber(String entityNumber) {
		return (EntityManager<E>) processEngineConfiguration.getEntityManagerByEntityNumber(entityNumber);
	}

	@SuppressWarnings("unchecked")
	public <E extends kd.bos.workflow.engine.impl.persistence.entity.Entity> EntityManager<E> getEntityManagerByClass(Class<?> entityClass) {
		// The same unchecked cast as above, but the lookup is by entity class instead of by entity
		// number.
		return (EntityManager<E>) processEngineConfiguration.getEntityManagerByClass(entityClass);
	}

	public TaskEntityManager getTaskEntityManager() {
		return processEngineConfiguration.getTaskEntityManager();
	}

	public ExecutionEntityManager getExecutionEntityManager() {
		return processEngineConfiguration.getExecutionEntityManager();
	}

	public IdentityLinkEntityManager getIdentityLinkEntityManager() {
		return processEngineConfiguration.getIdentityLinkEntityManager();
	}

	public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
		return processEngineConfiguration.getHistoricTaskInstanceEntityManager();
	}

	public HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
		return processEngineConfiguration.getHistoricActivityInstanceEntityManager();
	}

	public HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
		return processEngineConfiguration.getHistoricIdentityLinkEntityManager();
	}

	public HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
		return processEngineConfiguration.getHistoricProcessInstanceEntityManager();
	}

	public ResourceEntityManager getResourceEntityManager() {
		return processEngineConfiguration.getResourceEntityManager();
	}

	public ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
		return processEngineConfiguration.getProcessDefinitionEntityManager();
	}

	public JobEntityManager getJobEntityManager() {
		return processEngineConfiguration.getJobEntityManager();
	}

	public DynamicConfigSchemeEntityManager getDynamicConfigSchemeEntityManager() {
		return processEngineConfiguration.getDynamicConfigSchemeEntityManager();
	}

	public TimerJobEntityManager getTimerJobEntityManager() {
		return processEngineConfiguration.getTimerJobEntityManager();
	}

	public RuleTaskRelationEntityManager getRuleTaskRelationEntityManager() {
		return processEngineConfiguration.getRuleTaskRelationEntityManager();
	}

	public TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
		return processEngineConfiguration.getTaskHandleLogEntityManager();
	}

	public CommentEntityManager getCommentEntityManager() {
		return processEngineConfiguration.getCommentEntityManager();
	}

	public HiUserActInstEntityManager getHiUserActInstEntityManager() {
		return processEngineConfiguration.getHiUserActInstEntityManager();
	}

	public ModelEntityManager getModelEntityManager() {
		return processEngineConfiguration.getModelEntityManager();
	}

	public HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
		return processEngineConfiguration.getHistoricVariableInstanceEntityManager();
	}

	public EventSubscriptionEntityManager getEventSubscriptionEntityManager() {
		return processEngineConfiguration.getEventSubscriptionEntityManager();
	}

	public CirculateRelationEntityManager getCirculateRelationEntityManager() {
		return processEngineConfiguration.getCirculateRelationEntityManager();
	}

	public BaseDataRefRecordManager getBaseDataRefRecordManager() {
		return processEngineConfiguration.getBaseDataRefRecordManager();
	}

	public RoleEntityManager getRoleEntityManager() {
		return processEngineConfiguration.getRoleEntityManager();
	}

	public FailedJobEntityManager getFailedJobEntityManager() {
		return processEngineConfiguration.getFailedJobEntityManager();
	}

	public ProcessInfoEntityManager getProcessInfoEntityManager() {
		return processEngineConfiguration.getProcessInfoEntityManager();
	}

	public ExeConversionEntityManager getExeConversionEntityManager() {
		return processEngineConfiguration.getExeConversionEntityManager();
	}

	public DynamicResourceEntityManager getDynamicResourceEntityManager() {
		return processEngineConfiguration.getDynamicResourceEntityManager();
	}

	public DelegateSettingEntityManager getDelegateSettingEntityManager() {
		return processEngineConfiguration.getDelegateSettingEntityManager();
	}

	public DeadLetterJobEntityManager getDeadLetterJobEntityManager() {
		return processEngineConfiguration.getDeadLetterJobEntityManager();
	}

	public ConditionalRuleEntityManager getConditionRuleEntityManager() {
		return processEngineConfiguration.getConditionRuleEntityManager();
	}

	public ProcessDefinitionInfoEntityManager getProcessDefinitionInfoEntityManager() {
		return processEngineConfiguration.getProcessDefinitionInfoEntityManager();
	}

	public ProcessConfigEntityManager getProcessConfigEntityManager() {
		return processEngineConfiguration.getProcessConfigEntityManager();
	}

	public BillSubjectModelEntityManager getBillSubjectModelEntityManager() {
		return processEngineConfiguration.getBillSubjectModelEntityManager();
	}

	public VariableInstanceEntityManager getVariableInstanceEntityManager() {
		return processEngineConfiguration.getVariableInstanceEntityManager();
	}

	public SuspendedJobEntityManager getSuspendedJobEntityManager() {
		return processEngineConfiguration.getSuspendedJobEntityManager();
	}

	public ProcessCategoryEntityManager getProcessCategoryEntityManager() {
		return processEngineConfiguration.getProcessCategoryEntityManager();
	}

	public TaskCenterNavigationEntityManager getTaskCenterNavigationEntityManager() {
		return processEngineConfiguration.getTaskCenterNavigationEntityManager();
	}

	public ParticipantModelEntityManager getParticipantModelEntityManager() {
		return processEngineConfiguration.getParticipantModelEntityManager();
	}

	public ParticipantModelCfgEntityManager getParticipantModelCfgEntityManager() {
		return processEngineConfiguration.getParticipantModelCfgEntityManager();
	}

	public OrgTypeEntityManager getOrgTypeEntityManager() {
		return processEngineConfiguration.getOrgTypeEntityManager();
	}

	public OperationLogEntityManager getOperationLogEntityManager() {
		return processEngineConfiguration.getOperationLogEntityManager();
	}

	public HistoricDynamicResourceEntityManager getHistoricDynamicResourceEntityManager() {
		return processEngineConfiguration.getHistoricDynamicResourceEntityManager();
	}

	/**
	 * The event-job managers come from the same configuration as the workflow managers, so one
	 * context reaches both.
	 */
	public EvtJobEntityManager getEvtJobEntityManager() {
		return processEngineConfiguration.getEvtJobEntityManager();
	}

	public EvtTimerJobEntityManager getEvtTimerJobEntityManager() {
		return processEngineConfiguration.getEvtTimerJobEntityManager();
	}

	public AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
		return processEngineConfiguration.getAuditPointInstanceEntityManager();
	}

	public WorksTransferLogEntityManager getWorksTransferLogEntityManager() {
		return processEngineConfiguration.getWorksTransferLogEntityManager();
	}

	public TaskToDoGroupEntityManager getTaskToDoGroupEntityManager() {
		return processEngineConfiguration.getTaskToDoGroupEntityManager();
	}

	public TaskMarkEntityManager getTaskMarkEntityManager() {
		return processEngineConfiguration.getTaskMarkEntityManager();
	}

	public ResourceRelationEntityManager getResourceRelationEntityManager() {
		return processEngineConfiguration.getResourceRelationEntityManager();
	}

	public ModelModifyLogEntityManager getModifyLogEntityManager() {
		return processEngineConfiguration.getModifyLogEntityManager();
	}

	public ModelDataChangeLogEntityManager getModelDataChangeLogEntityManager() {
		return processEngineConfiguration.getModelDataChangeLogEntityManager();
	}

	public HistoricFeedbackEntityManager getHistoricFeedbackEntityManager() {
		return processEngineConfiguration.getHistoricFeedbackEntityManager();
	}

	public HistoricConditionRuleInstanceEntityManager getHistoricConditionRuleInstanceEntityManager() {
		return processEngineConfiguration.getHistoricConditionRuleInstanceEntityManager();
	}

	public HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
		return processEngineConfiguration.getHistoricAttachmentEntityManager();
	}

	public FeedbackEntityManager getFeedbackEntityManager() {
		return processEngineConfiguration.getFeedbackEntityManager();
	}

	public EventLogEntryEntityManager getEventLogEntryEntityManager() {
		return processEngineConfiguration.getEventLogEntryEntityManager();
	}

	public DurationDetailEntityManager getDurationDetailEntityManager() {
		return processEngineConfiguration.getDurationDetailEntityManager();
	}

	public BillPageAttributeConfigEntityManager getBillPageAttributeConfigEntityManager() {
		return processEngineConfiguration.getBillPageAttributeConfigEntityManager();
	}
}
