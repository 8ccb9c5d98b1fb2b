/*
 * Runs a workflow external-interface hook that is written as a stored script. The value map gives
 * a script id, and the script text is read from the ide_pluginscript entity. That text is loaded
 * into a script executor, and then plugin.<method> is called, with the method name taken from the
 * caller type. If the script throws, the error is unwrapped and its message cleaned before it is
 * rethrown as a business exception. The executor is ended on every path.
 */
package kd.bos.workflow.engine.extitf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

import org.mozilla.javascript.JavaScriptException;

/**
 * 脚本插件
 */
public class ExtItfScriptExecutor extends AbstractExtItfExecutor {

	@Override
	public Object executeExtItf(ExtItfCallerType type, Object value, Object... args) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) value;
		// The value must be a Map carrying the script id under "id"; any other object fails the
		// cast above.
		String id = (String) data.get("id");
		String content = getScriptContent(id);
		ScriptExecutor executor = ScriptExecutor.getOrCreate();
		// The workflow module must be registered through init before begin, so that the script can
		// use it when exec runs.
		executor.init((ScriptContext ctx) -> ctx.require(new String[] { "/WorkflowScriptModule.conf" }));
		Object result = null;
		try {
			// 开启执行
			executor.begin();
			// 加载脚本内容上下文
			executor.exec(new String[] { content });
			// 执行脚本
			result = executor.call("plugin." + ExternalInterfaceUtil.getMethodName(type), args);
		} catch (Exception e) {
			log.error(String.format("外部接口(脚本)执行出错！ %s ", WfUtils.getExceptionStacktrace(e)));
			// Script errors can arrive as an UndeclaredThrowableException that wraps an
			// InvocationTargetException; both layers are peeled off to reach the error the script
			// itself threw.
			Throwable t = e;
			if (t instanceof UndeclaredThrowableException) {
				UndeclaredThrowableException ute = (UndeclaredThrowableException) t;
				if (ute.getUndeclaredThrowable() instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) ute.getUndeclaredThrowable();
					t = ite.getTargetException();
				}
			}
			if (t instanceof JavaScriptException) {
				String message = t.getMessage();
				if (message != null) {
					// Keeps only the user text. For example, "Error: amount missing (script#12)"
					// becomes "amount missing ".
					message = message.replaceFirst("Error:\\s*(.+)\\(script.+?\\)", "$1");
				}
				throw new KDBizException(message);
			}
			// Errors that did not come from the script are rethrown unchanged.
			throw e;
		} finally {
			// 关闭
			executor.end();
		}
		return result;
	}

	/**
	 * 获取脚本信息
	 */
	private String getScriptContent(String scriptId) {
		QFilter[] filters = { new QFilter("id", "=", scriptId) };
		DynamicObject dynObj = QueryServiceHelper.queryOne("ide_pluginscript", "id,txt_scriptcontext_tag", filters);
		return dynObj.getString("txt_scriptcontext_tag");
	}
}
