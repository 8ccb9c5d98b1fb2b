package kd.bos.workflow.engine.impl.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

/**
 * Builds what the flowchart page shows and opens it. The data for the designer control holds the
 * model ("model", designer JSON), the nodes passed and current ("nodes": activity id to
 * "through" or "current", in order of passing) and, on request, the precomputed path
 * ("precomputation").
 */
public class ViewFlowchartUtil {

    private static final String FORM_VIEWFLOWCHART = "wf_viewflowchart";
    /** The end types of a termination (DynamicFlowUtil.getEndTypeByDynType): by approval, by the administrator, by a bill exception. */
    private static final List<String> END_TYPES_TERMINATE = List.of("30", "40", "50");

    private ViewFlowchartUtil() {
    }

    public static void showFlowchart(IFormView view, FormShowParameter parameter) {
        showFlowchart(view, parameter, null);
    }

    /** Opens the flowchart page: in the main tab area when there is one, else in a new window. */
    public static void showFlowchart(IFormView view, FormShowParameter parameter, OpenStyle openStyle) {
        // A form id set by the caller is kept; the flowchart form is only the default.
        if (WfUtils.isEmpty(parameter.getFormId())) {
            parameter.setFormId(FORM_VIEWFLOWCHART);
        }
        IFormView tabView = getTabControlView(view);
        // An explicit show type wins over the tab and modal choice. The target key is copied only
        // when given, so otherwise the parameter keeps its own.
        if (openStyle != null && openStyle.getShowType() != null) {
            parameter.getOpenStyle().setShowType(openStyle.getShowType());
            if (openStyle.getTargetKey() != null) {
                parameter.getOpenStyle().setTargetKey(openStyle.getTargetKey());
            }
            view.showForm(parameter);
        } else if (tabView != null) {
            // The page opens in the main view's tab area, not in this view. sendFormAction hands
            // the main view's action to this view to send.
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            tabView.showForm(parameter);
            view.sendFormAction(tabView);
        } else {
            // Without a parent view there is no main tab area, so the chart opens modally.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(parameter);
        }
    }

    /** The page holding the main tab control of the page (the top of its parents); null if none. */
    public static IFormView getTabControlView(IFormView view) {
        // A page without a parent is top-level and has no tab area to open into.
        if (view == null || view.getParentView() == null) {
            return null;
        }
        return view.getMainView();
    }

    public static Map<String, Object> getFlowchartInitData(Long procInstId) {
        return getFlowchartInitData(procInstId, Boolean.FALSE, null);
    }

    /** The chart of a process instance; with isPreComputator also the path still to come. */
    public static Map<String, Object> getFlowchartInitData(Long procInstId, Boolean isPreComputator, Boolean isImmediate) {
        Map<String, Object> data = new HashMap<>();
        // A null id gives an empty map, never null.
        if (procInstId == null) {
            return data;
        }
        return ProcessDefinitionUtil.run(ctx -> {
            BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
            // With no model the map stays empty, so callers must check for "model" before reading
            // the other keys.
            if (model == null) {
                return data;
            }
            data.put("model", new BpmnJsonConverter().convertToJsonString(model));
            data.put("procInstId", String.valueOf(procInstId));
            // The insertion order is the order the list is returned in. A node passed twice keeps
            // its first position but takes its last status. For example, UserTask1 ended, then
            // UserTask2 ended, then UserTask1 open again gives {UserTask1: current, UserTask2:
            // through}.
            Map<String, String> nodes = new LinkedHashMap<>();
            List<HistoricActivityInstanceEntity> activities = ctx.getHistoricActivityInstanceEntityManager()
                    .findByProcessInstanceId(procInstId);
            for (HistoricActivityInstanceEntity activity : activities) {
                nodes.put(activity.getActivityId(), activity.getEndTime() == null ? "current" : "through");
            }
            data.put("nodes", nodes);
            // Only running instances get a precomputed path. A missing historic record counts as
            // not ended, so the precomputation still runs.
            if (Boolean.TRUE.equals(isPreComputator) && !isEnded(ctx.getHistoricProcessInstanceEntityManager().findById(procInstId))) {
                IPreComputorRecord record = new DefaultPrecomputatorCmd(procInstId).execute(ctx);
                data.put("precomputation", SerializationUtils.toJsonString(record.getPcrData()));
            }
            return data;
        });
    }

    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId) {
        return getFlowchartInitDataByprocDefId(procDefId, null);
    }

    /** The chart of a process definition; with a bill also the path that bill would take. */
    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId, DynamicObject billObj) {
        Map<String, Object> data = new HashMap<>();
        return ProcessDefinitionUtil.run(ctx -> {
            BpmnModel model = ProcessDefinitionUtil.getBpmnModelByProcDefId(procDefId);
            if (model == null) {
                return data;
            }
            data.put("model", new BpmnJsonConverter().convertToJsonString(model));
            data.put("procDefId", String.valueOf(procDefId));
            // With a bill, the path is computed for that bill against the definition; without one,
            // only the model is returned.
            if (billObj != null) {
                IPreComputorRecord record = new DefaultPrecomputatorCmd(procDefId, billObj).execute(ctx);
                data.put("precomputation", SerializationUtils.toJsonString(record.getPcrData()));
            }
            return data;
        });
    }

    /** The kind of process ("AuditFlow", "BizFlow", ...) an instance runs. */
    public static String getWorkFlowType(Long procInstId) {
        HistoricProcessInstanceEntity hi = findHistoric(procInstId);
        return hi == null ? null : hi.getProcessType();
    }

    /** Whether the instance is a test run. */
    public static boolean isAutoTestVersion(Long procInstId) {
        HistoricProcessInstanceEntity hi = findHistoric(procInstId);
        // A test run is any instance with a non-empty testing plan id, whether or not the plan
        // runs automatically.
        return hi != null && WfUtils.isNotEmpty(hi.getTestingPlanId());
    }

    /** Whether the instance is an automatic test run (its testing plan runs by itself). */
    public static boolean isAutoTest(Long procInstId) {
        HistoricProcessInstanceEntity hi = findHistoric(procInstId);
        if (hi == null || WfUtils.isEmpty(hi.getTestingPlanId())) {
            return false;
        }
        // Only the "autotest" field is read. A plan row that no longer exists gives false.
        DynamicObject plan = QueryServiceHelper.queryOne("wf_testingplan", "autotest",
                new QFilter[] { new QFilter("id", "=", hi.getTestingPlanId()) });
        return plan != null && plan.getBoolean("autotest");
    }

    /** Whether the instance was ended by termination. */
    public static boolean isTerminate(Long procInstId) {
        HistoricProcessInstanceEntity hi = findHistoric(procInstId);
        // isEnded also rules out a null record before getEndType is read. An instance that is
        // still running is never reported as terminated, whatever its end type says.
        return isEnded(hi) && END_TYPES_TERMINATE.contains(hi.getEndType());
    }

    /**
     * The member names of a Yunzhijia node's round as kept on its parent task ("teamMemberNames",
     * per language), in the current language; null when not kept.
     */
    public static String getYzjTeamMemberNamesFromVariable(Long parentTaskId, RuntimeService runtimeService, YunzhijiaTask yzjTask) {
        // Ids of zero or below are treated as no task.
        if (parentTaskId == null || parentTaskId <= 0) {
            return null;
        }
        List<VariableInstanceEntity> vars = runtimeService.findVariableInstancesByFilters(
                new QFilter[] { new QFilter("taskId", "=", parentTaskId) }, "teamMemberNames", true);
        // Only the first variable found is read, even if the task has several.
        String value = vars == null || vars.isEmpty() ? null : vars.get(0).getTextValue();
        if (WfUtils.isEmpty(value)) {
            return null;
        }
        ILocaleString names = SerializationUtils.fromJsonString(value, LocaleString.class);
        // The JSON holds one text per language; getLocaleValue picks the current one.
        return names == null ? null : names.getLocaleValue();
    }

    private static boolean isEnded(HistoricProcessInstanceEntity hi) {
        return hi != null && hi.getEndTime() != null;
    }

    private static HistoricProcessInstanceEntity findHistoric(Long procInstId) {
        if (procInstId == null) {
            return null;
        }
        // Each call does its own lookup. isAutoTest and isTerminate on the same instance each read
        // the historic record again.
        return ProcessDefinitionUtil.run(ctx -> ctx.getHistoricProcessInstanceEntityManager().findById(procInstId));
    }
}
