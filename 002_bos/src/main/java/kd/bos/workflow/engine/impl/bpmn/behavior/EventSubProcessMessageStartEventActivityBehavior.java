/*
 * Holds an event sub-process's message start event in place. execute only logs and leaves the
 * execution waiting; trigger then leaves it through its flows.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.MessageEventDefinition;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * Message start event of an event sub-process: the execution waits for the message and goes on
 * when triggered by it.
 */
public class EventSubProcessMessageStartEventActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected MessageEventDefinition messageEventDefinition;

    public EventSubProcessMessageStartEventActivityBehavior(MessageEventDefinition messageEventDefinition) {
        this.messageEventDefinition = messageEventDefinition;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // Nothing else happens here, so the execution stays until trigger is called. A missing
        // definition is logged as a null message.
        logger.info(String.format("execution [%s] waits for message [%s]", execution.getId(),
            messageEventDefinition == null ? null : messageEventDefinition.getMessageRef()));
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // Leaves through the outgoing flows whose conditions hold.
        leave(execution);
    }

    public MessageEventDefinition getMessageEventDefinition() {
        return messageEventDefinition;
    }
}
