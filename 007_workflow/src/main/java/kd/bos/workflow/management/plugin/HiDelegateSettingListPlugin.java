/*
 * Checks the list's query filters on the modifydate field through PluginUtil.check while filters
 * are set; when the check fails, a business exception with a three-month range message is thrown
 * instead of returning.
 */
package kd.bos.workflow.management.plugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.util.PluginUtil;

public class HiDelegateSettingListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qfilters = e.getQFilters();
		if(!PluginUtil.check(qfilters,"modifydate"))
			throw new KDBizException(ResManager.loadKDString("查询范围不能超过三个月。", "PluginUtil_0", "bos-wf-formplugin", new Object[0]));
	}
	
}
