/*
 * Runs the behavior of the flow node that an execution currently sits on, either inline or by
 * handing it to the job manager as an asynchronous job. run resolves the current element and opens
 * a trace span tagged with its id, which closes even when an exception escapes. It then rejects
 * any element that is not a FlowNode and branches on the forceSynchronousOperation flag, which is
 * fixed at construction.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * 节点执行
 */
public class ExecuteBehaviorOperation extends AbstractOperation {

    protected static Log logger = LogFactory.getLog(ExecuteBehaviorOperation.class);

    /**
     * When true, run invokes the node behavior directly on the caller's thread; when false, run
     * only creates and schedules a job, so the behavior runs later.
     */
    protected boolean forceSynchronousOperation;

    public ExecuteBehaviorOperation(CommandContext commandContext, ExecutionEntity execution,
        boolean forceSynchronousOperation) {
        super(commandContext, execution);
        this.forceSynchronousOperation = forceSynchronousOperation;
    }

    @Override
    public void run() {

        FlowElement currentFlowElement = getCurrentFlowElement(execution);

        try (TraceSpan tracer = Tracer.create("WF_PROCESSFLOW",
            WfTracerHelper.wrapTagValue("ExecuteBehaviorOperation", currentFlowElement.getId()))) {
            logger.info(String.format("ExecuteBehaviorOperation[%s],execution[%s]", currentFlowElement.getId(),
                execution.getId()));
            // Only a FlowNode carries an executable behavior, so reaching any other element, such
            // as a sequence flow, is treated as an engine error.
            if (!(currentFlowElement instanceof FlowNode)) {
                throw new WFException(WFErrorCode.engineError(),
                    String.format("current element is [%s], execution is [%s]", currentFlowElement.getId(),
                        execution.getId()));
            }

            FlowNode flowNode = (FlowNode)currentFlowElement;
            if (forceSynchronousOperation) {

                // The cast assumes every FlowNode behavior implements ActivityBehavior; any other
                // behavior type fails here with a ClassCastException.
                ActivityBehavior activityBehavior = (ActivityBehavior)flowNode.getBehavior();
                try {
                    activityBehavior.execute(execution);
                } catch (RuntimeException e) {
                    throw e;
                }
            } else {
                // The node's exclusive flag is passed to the job manager with the execution when
                // the job is created.
                JobEntity job = commandContext.getJobManager().createAsyncExecuteBehaviorJob(execution,
                    flowNode.isExclusive());
                logger.info(String.format("createJob[%s],executionid[%s]", job.getExecutionId(), execution.getId()));

                commandContext.getJobManager().scheduleAsyncJob(job);
            }
        }
    }
}
