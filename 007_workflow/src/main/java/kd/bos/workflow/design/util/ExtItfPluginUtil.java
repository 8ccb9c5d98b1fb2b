package kd.bos.workflow.design.util;

import java.lang.reflect.Method;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Helpers of the external interface pages embedded in other pages.
 */
public class ExtItfPluginUtil {

	private ExtItfPluginUtil() {
	}

	/**
	 * Calls the confirm method of the embedded page's plug-in (the one that has it) with the
	 * arguments; returns its result as text, or null when the page or the method is missing.
	 */
	public static String invokeConfirmMethod(IFormView view, String pageId, Object[] args) {
		IFormView child = pageId == null ? null : view.getView(pageId);
		FormViewPluginProxy proxy = child == null ? null : child.getService(FormViewPluginProxy.class);
		if (proxy == null) {
			return null;
		}
		for (IFormPlugin plugin : proxy.getPlugIns()) {
			for (Method m : plugin.getClass().getMethods()) {
				// Methods are matched by name and argument count only, and getMethods also lists
				// public inherited ones. Null args counts as zero arguments. The first plug-in
				// with a match is the only one called.
				if ("confirm".equals(m.getName()) && m.getParameterCount() == (args == null ? 0 : args.length)) {
					try {
						Object ret = m.invoke(plugin, args);
						return ret == null ? null : ret.toString();
					} catch (ReflectiveOperationException | IllegalArgumentException e) {
						// A failure, including an exception thrown inside confirm, surfaces as
						// IllegalStateException with the cause kept.
						throw new IllegalStateException("confirm of " + plugin.getClass().getName() + " failed", e);
					}
				}
			}
		}
		return null;
	}
}
