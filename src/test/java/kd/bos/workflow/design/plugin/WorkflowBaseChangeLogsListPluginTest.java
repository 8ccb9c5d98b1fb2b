/*
 * Opens the base-data change log list with a modifydate range that ends now. A 30-day range loads,
 * while for a 180-day range loadData throws KDBizException.
 */
package kd.bos.workflow.design.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The base-data change log list: a query over more than three months is refused. */
class WorkflowBaseChangeLogsListPluginTest {
    /**
     * Milliseconds per day: 24 × 3600 × 1000 = 86,400,000. daysBack × DAY is a long, so 180 days =
     * 15,552,000,000 ms fits although it exceeds the int range.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static ListView listFrom(long daysBack) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_basechangelogs");
        Date now = new Date();
        List<QFilter> filters = new ArrayList<>();
        // The two filters bound the range from daysBack days ago up to now.
        filters.add(new QFilter("modifydate", ">=", new Date(now.getTime() - daysBack * DAY)));
        filters.add(new QFilter("modifydate", "<=", now));
        p.getListFilterParameter().setQFilters(filters);
        ListView view = new ListView(p);
        view.bindPlugins();
        view.open();
        return view;
    }

    @Test
    void aRangeOfOneMonthLoadsButOneOfHalfAYearIsRefused() {
        assertNotNull(listFrom(30).loadData(0, 10));
        // The refusal shows when data is loaded; open's result is not asserted.
        assertThrows(KDBizException.class, () -> listFrom(180).loadData(0, 10));
    }
}
