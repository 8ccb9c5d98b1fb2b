/*
 * Read-only view of one logged engine event: its type, timestamp, data, business key and bill
 * number, and the ids of the related process, execution, task, user and job.
 */
package kd.bos.workflow.engine.event;

import java.util.Date;

public interface EventLogEntry {
	
	
	
	String getType();
	
	Long getProcessDefinitionId();
	
	Long getProcessInstanceId();

	Long getExecutionId();
	
	Long getTaskId();
	
	Date getTimeStamp();
	
	Long getUserId();
	
	Long getJobId();
	
	String getData();
	
	String getBusinessKey();
	
	String getBillNo();
	
	
}
