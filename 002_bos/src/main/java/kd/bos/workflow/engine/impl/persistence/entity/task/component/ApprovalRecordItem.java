package kd.bos.workflow.engine.impl.persistence.entity.task.component;



public class ApprovalRecordItem {
}
