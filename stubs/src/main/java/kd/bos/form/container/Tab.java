// Stand-in for the host platform: a tab container.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();

    public String getCurrentTab() { return currentTab; }

    /** Makes a tab page the current one (no event, as when the plug-in does it). */
    public void activeTab(String tabKey) { this.currentTab = tabKey; }

    public void addTabSelectListener(TabSelectListener listener) { tabSelectListeners.add(listener); }
    public void addTabCloseListener(TabCloseListener listener) { tabCloseListeners.add(listener); }

    /** The user selected a tab page: it becomes current and the listeners run. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }

    /** The user closed tab pages: the listeners run. */
    public void closeTabs(List<String> tabKeys) {
        TabCloseEvent e = new TabCloseEvent(this, tabKeys);
        for (TabCloseListener l : new ArrayList<>(tabCloseListeners)) {
            l.tabClose(e);
        }
    }
}
