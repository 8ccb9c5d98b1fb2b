package kd.bos.workflow.engine.impl.cmd.task.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.ExecuteFolderCmd;

/**
 * Runs the rule of a task-center folder over the user's existing tasks on a pool thread: the work
 * of ExecuteFolderCmd, in a command of its own (own transaction), so the caller does not wait.
 * Failures are logged, as nobody waits for the result.
 */
public class AddTaskToFoldThred implements Runnable {

    private static final Log log = LogFactory.getLog(AddTaskToFoldThred.class);

    private final Long folderId;
    private final Long userId;
    /**
     * Only isAsync reports this flag. run() always executes the command synchronously.
     */
    private final boolean async;

    public AddTaskToFoldThred(Long folderId, Long userId, boolean async) {
        this.folderId = folderId;
        this.userId = userId;
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    @Override
    public void run() {
        // Catching Exception keeps a failure from escaping the pool thread; the failure is only
        // logged with its stack trace.
        try {
            // The command goes through the default engine's executor, so it gets a command context
            // of its own.
            ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                    .getDefaultProcessEngine().getProcessEngineConfiguration();
            // The command itself must not hand off again, so it runs synchronously here.
            configuration.getCommandExecutor().execute(new ExecuteFolderCmd(userId, folderId, false));
        } catch (Exception e) {
            log.error(String.format("add existing tasks of user %s to folder %s failed: %s", userId, folderId,
                    WfUtils.getExceptionStacktrace(e)));
        }
    }
}
