package kd.bos.workflow.engine.impl.agenda.callback;

/**
 * Work handed to a running ContinueProcessOperation, done once the operation has finished.
 */
public interface ContinueProcessCallback {

    /**
     * Called once, in the order added; it must not add callbacks to the same operation.
     */
    void callback();
}
