/*
 * Opens the wf_delegatesetting list filtered to a modifydate range ending now. Loading data must
 * throw a business exception for a 120-day span and must succeed for a 30-day span.
 */
package kd.bos.workflow.management.plugin;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Launcher;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/** The delegate history list refuses a modification-date range over three months. */
class HiDelegateSettingListPluginTest {
    /**
     * Milliseconds per day: 24 x 3600 x 1000 = 86,400,000. It is declared long so that days * DAY
     * is computed in long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @BeforeAll
    static void boot() {
        Launcher.boot();
    }

    private static ListView open(int days) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId("wf_delegatesetting");
        Date now = new Date();
        // For 120 days the lower bound lies 120 x 86,400,000 = 10,368,000,000 ms back, more than
        // an int can hold.
        p.getListFilterParameter().getQFilters().add(new QFilter("modifydate", ">=", new Date(now.getTime() - days * DAY)));
        p.getListFilterParameter().getQFilters().add(new QFilter("modifydate", "<=", now));
        ListView view = new ListView(p);
        view.bindPlugins();
        assertTrue(view.open());
        return view;
    }

    @Test
    void aModifyRangeOverThreeMonthsIsRefused() {
        ListView wide = open(120);
        // The refusal must come from loadData, since open() already succeeded inside the helper.
        assertThrows(KDBizException.class, () -> wide.loadData(0, 20));
        ListView narrow = open(30);
        assertDoesNotThrow(() -> narrow.loadData(0, 20));
    }
}
