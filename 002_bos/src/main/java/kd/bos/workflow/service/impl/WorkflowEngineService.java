/*
 * Lifecycle service that brings the workflow engine up and down through ProcessEngines and tracks
 * the outcome in a status field. start runs init only when WfConfigurationUtil.canRunWorkflow
 * allows it, moving STOPPED to STARTING to STARTED. stop calls destroy with no such check, moving
 * to STOPPING then STOPPED. An exception in either sets ERRORED and is rethrown as a KDException
 * with the matching workflow error code and the original message. isStarted reports true only
 * after a start whose init returned normally.
 */
package kd.bos.workflow.service.impl;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class WorkflowEngineService implements Service {
    private static Log logger = LogFactory.getLog(WorkflowEngineService.class);

    /**
     * Starts as STOPPED; when start finds the workflow disabled this value is left as it was, so
     * isStarted stays false.
     */
    private WorkflowEngineStatus status = WorkflowEngineStatus.STOPPED;
    private static final String ENGINENAME = "WorkflowEngineService";

    public String getName() {
        return ENGINENAME;
    }

    public void start() {
        try {
            boolean canRun = WfConfigurationUtil.canRunWorkflow();
            if (canRun) { // 可以启动引擎
                logger.info(getName() + " is prepared for start!");
                this.status = WorkflowEngineStatus.STARTING;
                // 初始化工作流引擎
                ProcessEngines.init();
                // Reached only if init returns without throwing; an exception leaves STARTING,
                // which the catch then replaces with ERRORED.
                this.status = WorkflowEngineStatus.STARTED;

                logger.info(getName() + " is ready for serve!");
            }else {
                logger.info(getName() + " is set to false!");
            }
        } catch (Exception e) {
            this.status = WorkflowEngineStatus.ERRORED;
            logger.error(getName() + " is failed when starting with exception msg["+e.getMessage()+"]!");
            throw new KDException(e, WFErrorCode.engineStartErrored(), new Object[] {e.getMessage()});
        }
    }

    public void stop() {
        try {
            logger.info(getName() + " is prepared for stop!");
            this.status = WorkflowEngineStatus.STOPPING;
            // 销毁工作流引擎
            ProcessEngines.destroy();
            this.status = WorkflowEngineStatus.STOPPED;
        } catch (Exception e) {
            this.status = WorkflowEngineStatus.ERRORED;
            logger.error(getName() + " is failed when stopping with exception msg["+e.getMessage()+"]!");
            throw new KDException(e, WFErrorCode.engineStopErrord(), new Object[] {e.getMessage()});
        }

    }

    public boolean isStarted() {
        return WorkflowEngineStatus.STARTED == this.status;
    }

}
