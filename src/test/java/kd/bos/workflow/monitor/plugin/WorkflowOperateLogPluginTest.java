/*
 * Saves three operation log rows under a fresh process instance id, opens the operation log list,
 * and fires beforeCreateListDataProvider through the bound plugins to get the plugin's own data
 * provider. With a filter on that instance, a page of two rows comes back, yet the query result
 * still counts all three rows. This shows the total is not taken from the size of the page.
 */
package kd.bos.workflow.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The operation log list pages the log of a process and counts all its rows. */
class WorkflowOperateLogPluginTest {
    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    @Test
    void aPageOfTheLogCarriesTheTotalCount() {
        // A nanoTime id makes it unlikely that rows from other runs match the filter.
        Long procInstId = System.nanoTime();
        for (int step = 1; step <= 3; step++) {
            DynamicObject logged = BusinessDataServiceHelper.newDynamicObject("wf_operationlog");
            logged.set("procInstId", procInstId);
            logged.set("type", "submit");
            logged.set("step", step);
            SaveServiceHelper.save(new DynamicObject[] { logged });
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_operationlog");
        ListView log = new ListView(p);
        log.bindPlugins();
        log.open();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(log);
        // The event goes through the view's plugin proxy, so the provider that the plugin under
        // test puts into args is the one read next. The cast fails if any other provider type was
        // set.
        log.getService(FormViewPluginProxy.class).fire(plugin -> ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args));
        WorkflowOperateLogPlugin.OperationLogListDataProvider provider = (WorkflowOperateLogPlugin.OperationLogListDataProvider) args.getListDataProvider();
        provider.setQFilters(List.of(new QFilter("procinstid", "=", procInstId)));
        // Only two of the three matching rows come back in this page, while the total below must
        // stay at 3.
        assertEquals(2, provider.getData(0, 2).size());
        assertEquals(3, provider.getQueryResult().getDataCount());
    }
}
