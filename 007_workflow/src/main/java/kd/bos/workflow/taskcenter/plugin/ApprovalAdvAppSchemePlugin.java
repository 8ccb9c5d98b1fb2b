/*
 * Adds a smart-insight panel plugin to an approval view and controls whether its container is
 * visible. initialize reads "isPCShow" from the page cache, picks the PC or mobile plugin class,
 * and stores whether adding it succeeded. afterCreateNewData then combines that flag with the
 * cached "schemeNumber". When both are set it writes the scheme info into the page cache; when
 * only the scheme number exists it warns that configuration is missing. Either way it shows or
 * hides the PC tab or the mobile panel. This depends on initialize running before
 * afterCreateNewData, because they share state only through the page cache.
 */
package kd.bos.workflow.taskcenter.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;

/**
 * 流程审批中的高级应用插件
 */
public class ApprovalAdvAppSchemePlugin extends AbstractWorkflowPlugin {

    private final static String DYNAMICPANEL = "dynamicpanel";
    private final static String TABAP_ADVAPPSCHEME = "tabpageap_advappscheme";
    private final static String IDICUSTCONTROLAP = "customcontrolap";

    /**
     * Fully qualified class names handed to ApprovalPluginUtil.addPluginsForView; one is for PC
     * and one for mobile.
     */
    protected final static String SCHEMEPLUGINPC = "kd.bos.ext.data.idi.formplugin.SmartPanelPlugin";
    protected final static String SCHEMEPLUGINMOB = "kd.bos.ext.data.idi.formplugin.SmartMobilePanelPlugin";

    /**
     * Page-cache key that passes the plugin-loading result from initialize to
     * showAdvAppSchemeInfo.
     */
    private static final String SUCCESSFORADDINGPLUGIN = "successForAddingPlugin";

    @Override
    public void initialize() {
        // 智能洞察的方案容器加载
        // 根据外层的PC还是MB 加载对应的智能洞察方案
        String pluginName = null;
        Object isPCShowFromCache = this.getPageCache().get("isPCShow");
        // A missing or empty cache value counts as not PC, so the mobile plugin is chosen.
        boolean isPCShow =
            WfUtils.isNotEmptyString(isPCShowFromCache) && Boolean.parseBoolean(isPCShowFromCache.toString());
        if (isPCShow) {
            // 注意需要区分pc和端，不同端（pc\移动）创建的插件名字不同
            pluginName = SCHEMEPLUGINPC;
        } else {
            pluginName = SCHEMEPLUGINMOB;
        }
        // 如果有平台配置则加载插件，否则不加载
        boolean successForAddingPlugin = ApprovalPluginUtil.addPluginsForView(pluginName, this.getView());
        // Stored as the string "true" or "false", which showAdvAppSchemeInfo reads back with
        // Boolean.parseBoolean.
        this.getPageCache().put(SUCCESSFORADDINGPLUGIN, String.valueOf(successForAddingPlugin));
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        showAdvAppSchemeInfo();
    }

    /**
     * 判定是否要展示高级用法的信息
     */
    private void showAdvAppSchemeInfo() {
        // Boolean.parseBoolean returns false for null, so a missing cache entry means mobile here
        // as well.
        boolean isPCShow = Boolean.parseBoolean(this.getPageCache().get("isPCShow"));
        // 如果SUCCESSFORADDINGPLUGIN为true，表示有加载插件（在平台配置），则加载
        boolean successForAddingPlugin = Boolean.parseBoolean(this.getPageCache().get(SUCCESSFORADDINGPLUGIN));
        String schemeNumber = this.getPageCache().get("schemeNumber");
        // Both conditions are needed: a scheme number without a loaded plugin leads only to the
        // warning below.
        boolean isShowAdvAppSchemeInfo = successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber);
        if (isShowAdvAppSchemeInfo) {
            // These entries are written into the page cache. Scene and tab keys are added only on
            // PC, so mobile gets just the scheme number.
            Map<String, String> schemeInfo = new HashMap<>();
            schemeInfo.put("schemenumber", schemeNumber);
            // 只有PC端的时候才设置
            if (isPCShow) {
                schemeInfo.put("schemescene", "wfforpc");
                schemeInfo.put("schemetab", "tabap");
                schemeInfo.put("schemetabdetail", "tabpageap_advappscheme");
            }
            logger.info("ApprovalAdvAppSchemePlugin schemeInfoCache:" + schemeInfo);
            this.getPageCache().put(schemeInfo);

        } else if (!successForAddingPlugin && WfUtils.isNotEmpty(schemeNumber)) {
            // 如果平台配置中没有，则提示
            this.getView().showTipNotification(ResManager.loadKDString("智能洞察缺少配置，无法正常加载，请联系管理员更新环境。", "ApprovalAdvAppSchemePlugin_1",
                "bos-wf-formplugin", new Object[0]));
        }
        // On PC the advanced tab and the custom control are toggled; on mobile only the dynamic
        // panel is toggled. All of them are hidden when the info is not shown.
        if (isPCShow) {
            this.getView().setVisible(isShowAdvAppSchemeInfo, TABAP_ADVAPPSCHEME, IDICUSTCONTROLAP);
        } else {
            this.getView().setVisible(isShowAdvAppSchemeInfo, DYNAMICPANEL);
        }

    }
}
