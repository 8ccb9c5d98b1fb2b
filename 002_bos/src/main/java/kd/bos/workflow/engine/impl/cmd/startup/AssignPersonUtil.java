/*
 * Decides through a chain of checks whether next-participant handling applies to a form and
 * operation. It checks, in order, that the workflow engine can run, the system setting, a per-form
 * cache entry, and finally the form's config-center stop-submit flag.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class AssignPersonUtil {

	private static Log logger = LogFactory.getLog(AssignPersonUtil.class);

	/**
	 * Returns false at the first gate that fails. For example, with the setting on, the cache
	 * false and a config-center value of true, the result is true.
	 */
	public static boolean basicCheck( String formId,  String opKey){
		if(!WfConfigurationUtil.canRunWorkflow()){
			logger.error("未配置使用下一代工作流或者流程引擎启动失败!");
			return false;
		}
		boolean isAllowNextParticipant = WfConfigurationUtil.isAllowNextParticipant();
		logger.info(String.format("the value of isAllowNextParticipant in system settings is [%s][%s][%s]!", isAllowNextParticipant,formId, opKey));
		if(!isAllowNextParticipant){
			return false;
		}
		//读取缓存
		isAllowNextParticipant = WfCacheHelper.isAllowNextParticipantWhenStart(formId, opKey);
		logger.info(String.format("the value of isAllowNextParticipant from cache is [%s][%s][%s]!", isAllowNextParticipant,formId, opKey));
		if(!isAllowNextParticipant){
			//读取配置中心的值
			boolean isStopSubmit = WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
			logger.info(String.format("the value of stopProcessWhenNextPersonEmpty from wf_configcenter is [%s][%s][%s]!", isStopSubmit,formId, opKey));
			return isStopSubmit;
		}
		return true;
	}
}
