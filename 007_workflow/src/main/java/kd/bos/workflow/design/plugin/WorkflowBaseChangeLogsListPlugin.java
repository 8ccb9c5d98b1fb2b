/*
 * Guards the change-log list query by checking its filters with PluginUtil.check against
 * modifydate. When the check fails it throws a business exception whose message limits the time
 * range to three months; otherwise the base filter runs.
 */
package kd.bos.workflow.design.plugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.util.PluginUtil;

public class WorkflowBaseChangeLogsListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qfilters = e.getQFilters();
        if (!PluginUtil.check(qfilters, "modifydate")) {
            throw new KDBizException(ResManager.loadKDString("查询时间范围不能超过三个月。", "WorkflowBaseChangeLogsListPlugin_1", "bos-wf-formplugin"));
        }
        super.setFilter(e);
    }

}
