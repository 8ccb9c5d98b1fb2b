// Stand-in for the host platform: the start. It boots the host's part (database and tables, request
// context, process engine, service lookup, scheduler handlers) and then carries out host actions,
// one per line, from the file named by the first argument or from standard input, printing what
// comes back. A blank line or a line starting with # is skipped; a bad line prints its error and
// the launcher goes on.
//
//   service <ServiceName> <method> <JSON array of args>
//       looks the service up (host lookup, which hands product services on to the product's
//       ServiceFactory: WorkflowService, MessageCenterService, IEventService ...; the process
//       engine's RuntimeService, TaskService, RepositoryService, HistoryService, ManagementService),
//       calls the method of that name and argument count with the JSON args converted to its
//       parameter types (a JSON object or text to a locale string), and prints the result as JSON.
//   form <formId> [<pluginClass>] [{custom params}] [event ...]
//       opens a view of the form, fires its opening lifecycle, then each event, and prints what the
//       view was asked to show. With no plug-in named, the form's plug-ins are those its form
//       metadata (formmeta/<formId>.json) names, and the view is a bill view for a bill entity;
//       with one, only that plug-in runs (a list view for a list plug-in, a bill view for a bill
//       plug-in). Custom params are one JSON object with no spaces. Events (no spaces inside one):
//         click:<controlKey>   button:<field> (a field's button)   item:<controlKey>:<itemKey>
//         change:<field>=<value>   addrow:<entryKey> (a new row in an entry, focused, by the
//         new-entry operation, which a plug-in may cancel)
//         focus:<entryKey>:<row> (the entry grid's row clicked, by index from 0)
//         (a base data field takes an id, a multi base data field ids as 1,2)
//         select:<pk>[,<pk>...] (list rows, each with its row of the list)   row:<pk> (click a list
//         row)   rows (load the list page and print its rows)   link:<field>:<pk> (a row's hyperlink);
//         a list row's <pk> may be #<n>, the n-th row (from 0) of the list page
//         tab:<tabKey>:<pageKey>   custom:<control>:<call>:<JSON> (a "${name}" in it is the form's
//         custom parameter of that name, as the client passes it)   op:<operationKey>
//         confirm:<callBackId>:<Yes|No|Cancel|...>   closechild[:<JSON return data>]   close
//         value:<field>[:<row>] (print the field's value as the form shows it)
//   list <entity> [{custom params}] [event ...]
//       opens the list of an entity (bos_list) with the list plug-ins its form metadata names.
//   open <formId> <pk> [event ...]
//       opens the stored record of a bill or base data form by its primary key, from its entity's list.
//   child <formId> [<pluginClass>] [{custom params}] [event ...]
//       opens a form as the child of the form the line before opened (its parent view); when that form
//       showed this form and the latest it showed is still open (a list's New or Edit, a page in a
//       container), the events go to that one.
//   back [event ...]
//       goes back to the parent of the form the line before opened (a child line's or a shown form's
//       opener) and fires the events there.
//   api <pluginClass> <JSON map>
//       calls a web-API plug-in (IBillWebApiPlugin) the way the host's open API does.
//   upgrade <serviceClass> [<version>]
//       runs an upgrade service (IUpgradeService) before and after its SQL, as the upgrade runner does.
//   task <taskClassName> [JSON map]
//       runs a scheduled task (kd.bos.schedule.executor.AbstractTask) with the current context.
//   job <JobType> [JSON map of the job: id, name, params ...]
//       hands a job to the scheduler (JobClient), which passes it to the handler registered for
//       its kind: WORKFLOW jobs go to the product's workflow job handler.
//   mq <queue> [<messageClass>] <JSON message>
//       publishes the message (made into an object of the class when one is named) to the queue.
//   lang <locale>
//       the user goes on in that language (zh_CN, zh_TW, en_US), as when he switches it at the host.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.impl.SchemaCreator;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.WfJobHandler;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.service.impl.WorkflowEngineService;

public class Launcher {
    private static boolean booted;
    /** The host's lifecycle service of the process engine. */
    private static final WorkflowEngineService ENGINE = new WorkflowEngineService();
    private static final List<String> ENGINE_SERVICES = List.of("RuntimeService", "TaskService",
            "RepositoryService", "HistoryService", "ManagementService");
    /** The view the last form line opened: a child line opens under it. */
    private static FormView lastView;
    private static final SerializeConfig JSON_CONFIG = new SerializeConfig();

    static {
        // A data entity prints as its properties (not its metadata and parent).
        JSON_CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            DynamicObject o = (DynamicObject) object;
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                values.put(p.getName(), o.get(p));
            }
            serializer.write(values);
        });
    }

    /** Boots the host once: tables, request context, process engine, scheduler handlers. */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        SchemaCreator.createAll();
        Properties settings = new Properties();
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("host.properties cannot be read", e);
        }
        RequestContext rc = new RequestContext();
        rc.setUserId(settings.getProperty("user.id", "1"));
        rc.setUserName(settings.getProperty("user.name", "administrator"));
        rc.setTenantId(settings.getProperty("tenant", ""));
        rc.setAccountId(settings.getProperty("account", ""));
        rc.setOrgId(Long.parseLong(settings.getProperty("org.id", "0")));
        Lang lang = Lang.from(settings.getProperty("language", "zh_CN"));
        rc.setLang(lang == null ? Lang.zh_CN : lang);
        RequestContext.setGlobal(rc);
        // The product's engine service starts the engine through its own configuration; its async
        // executor stays as the configuration leaves it (not activated): jobs reach the scheduler's job handler,
        // which the host hands them to (not run in the sender's thread) unless workflow.job.syncrun is set.
        System.setProperty("workflow.job.syncrun", System.getProperty("workflow.job.syncrun", "false"));
        ENGINE.start();
        ProcessEngineConfigurationImpl cfg = (ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                .getProcessEngineConfiguration();
        // The product's workflow jobs come to the scheduler as WorkFlowJOB messages. Queue
        // consumers come from MQFactory's queue configuration; services from ServiceFactory.
        ExecutorService.getInstance().getObjectFactory().getMessageWatcher()
                .registHandler(MessageType.WorkFlowJOB, new WfJobHandler(cfg));
        booted = true;
    }

    public static void main(String[] args) throws IOException {
        boot();
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    System.out.println(run(line));
                } catch (Throwable t) {
                    Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
                    System.out.println("error: " + c);
                }
            }
        }
        ENGINE.stop();
    }

    /** Carries out one action line and gives what came back, as text. */
    static String run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "service":
                return service(rest);
            case "form":
                return form(rest, null);
            case "list":
                return form("bos_list " + rest, null);
            case "open":
                return form(rest, "open");
            case "child":
                return form(rest, "child");
            case "back":
                if (lastView == null || !(lastView.getParentView() instanceof FormView)) {
                    throw new IllegalStateException("the form the line before opened has no parent");
                }
                lastView = (FormView) lastView.getParentView();
                return drive(lastView, rest.isEmpty() ? new String[0] : rest.split("\\s+"), 0, false);
            case "api":
                return api(rest);
            case "upgrade":
                return upgrade(rest);
            case "task":
                return task(rest);
            case "job":
                return job(rest);
            case "mq":
                return mq(rest);
            case "lang":
                RequestContext.get().setLang(Lang.from(rest));
                return "language " + RequestContext.get().getLang();
            default:
                throw new IllegalArgumentException("unknown action " + w[0]);
        }
    }

    static String json(Object o) {
        return JSON.toJSONString(o, JSON_CONFIG, SerializerFeature.IgnoreErrorGetter);
    }

    private static String service(String rest) throws Exception {
        String[] w = rest.split("\\s+", 3);
        if (w.length < 2) {
            throw new IllegalArgumentException("service <ServiceName> <method> <JSON array of args>");
        }
        JSONArray args = w.length > 2 ? JSON.parseArray(w[2]) : new JSONArray();
        Object service = ENGINE_SERVICES.contains(w[0])
                ? ProcessEngines.getDefaultProcessEngine().getClass().getMethod("get" + w[0])
                        .invoke(ProcessEngines.getDefaultProcessEngine())
                : ServiceFactory.getService(w[0]);
        Exception last = null;
        for (Method m : service.getClass().getMethods()) {
            if (!m.getName().equals(w[1]) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] a;
            try {
                a = convert(args, m.getGenericParameterTypes());
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            return json(m.invoke(service, a));
        }
        throw last != null ? last : new NoSuchMethodException(w[0] + "." + w[1] + " taking " + args.size() + " arguments");
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] a = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object v = args.get(i);
            if (v != null && (types[i] == ILocaleString.class || types[i] == LocaleString.class)) {
                LocaleString text = new LocaleString();
                if (v instanceof JSONObject) {
                    ((JSONObject) v).forEach((lang, t) -> text.put(lang, t == null ? null : t.toString()));
                } else {
                    text.setLocaleValue(v.toString());
                }
                a[i] = text;
                continue;
            }
            a[i] = v == null ? null : v instanceof JSONObject || v instanceof JSONArray
                    ? JSON.parseObject(JSON.toJSONString(v), types[i])
                    : TypeUtils.cast(v, types[i], ParserConfig.getGlobalInstance());
        }
        return a;
    }

    private static String form(String rest, String how) throws Exception {
        String[] w = rest.split("\\s+");
        if (w.length < 1 || w[0].isEmpty()) {
            throw new IllegalArgumentException("form <formId> [<pluginClass>] [{custom params}] [event ...]");
        }
        int first = 1;
        Object pk = null;
        if ("open".equals(how)) {
            if (w.length < 2) {
                throw new IllegalArgumentException("open <formId> <pk> [event ...]");
            }
            pk = w[1].matches("-?\\d+") ? (Object) Long.valueOf(w[1]) : w[1];
            first = 2;
        }
        IFormPlugin plugin = null;
        if (w.length > first && w[first].contains(".") && !w[first].contains(":") && !w[first].startsWith("{")) {
            plugin = (IFormPlugin) Class.forName(w[first]).getDeclaredConstructor().newInstance();
            first++;
        }
        boolean entity = EntityMetadataCache.exists(w[0]);
        FormShowParameter p;
        if ("bos_list".equals(w[0]) || plugin instanceof AbstractListPlugin) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(plugin == null ? w[first++] : w[0]);
        } else if (plugin instanceof AbstractBillPlugIn || plugin == null && entity
                && EntityMetadataCache.getDataEntityType(w[0]) instanceof BillEntityType) {
            p = new BillShowParameter();
        } else if (entity && EntityMetadataCache.getDataEntityType(w[0]) instanceof BasedataEntityType) {
            p = new BaseShowParameter();
        } else {
            p = pk != null ? new BillShowParameter() : new FormShowParameter();
        }
        p.setFormId(w[0]);
        if (p instanceof BaseShowParameter) {
            ((BaseShowParameter) p).setPkId(pk);
        } else if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        FormView parent = "child".equals(how) ? lastView : "open".equals(how) ? list(w[0]) : null;
        if ("child".equals(how) && parent == null) {
            throw new IllegalStateException("no form is open to be the parent");
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getEntityId());
            p.setRootPageId(parent.getFormShowParameter().getRootPageId());
        }
        if (w.length > first && w[first].startsWith("{")) {
            // Whole numbers are ids here: they go in as Long, the way the opening forms put them.
            JSONObject params = JSON.parseObject(w[first]);
            params.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
            p.setCustomParams(params);
            first++;
        }
        FormView shownOpen = "child".equals(how) && plugin == null && p.getCustomParams().isEmpty() ? lastShown(parent, w[0]) : null;
        FormView view = shownOpen != null ? shownOpen : p instanceof ListShowParameter ? new ListView(p)
                : p instanceof BillShowParameter || pk != null ? new BillView(p) : new FormView(p);
        if (shownOpen == null && plugin != null) {
            view.addPlugin(plugin);
        } else if (shownOpen == null) {
            view.bindPlugins();
        }
        lastView = view;
        return drive(view, w, first, shownOpen == null);
    }

    /** Fires the events from w[first] on (opening the view first when asked) and gives what the view was asked to show. */
    private static String drive(FormView view, String[] w, int first, boolean open) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.put("opened", !open || view.open());
            for (int i = first; i < w.length; i++) {
                if ("rows".equals(w[i])) {
                    out.put("rows", ((ListView) view).loadData(0, 100));
                } else if (w[i].startsWith("value:")) {
                    String[] v = w[i].split(":");
                    ((Map<String, Object>) out.computeIfAbsent("values", k -> new LinkedHashMap<String, Object>())).put(v[1] + (v.length > 2 ? ":" + v[2] : ""),
                            v.length > 2 ? view.getModel().getValue(v[1], Integer.parseInt(v[2])) : view.getModel().getValue(v[1]));
                } else {
                    event(view, w[i]);
                }
            }
        } catch (Throwable t) {
            out.put("error", String.valueOf(t instanceof InvocationTargetException ? t.getCause() : t));
        }
        List<Object> shown = new ArrayList<>();
        for (FormShowParameter s : view.getShownForms()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("formId", s.getFormId());
            f.put("customParams", s.getCustomParams());
            shown.add(f);
        }
        out.put("shownForms", shown);
        List<String> messages = new ArrayList<>();
        view.getMessages().forEach(m -> messages.add(m.toString()));
        out.put("messages", messages);
        List<String> confirmations = new ArrayList<>();
        view.getConfirmations().forEach(c -> confirmations.add(c.getMessage()));
        out.put("confirmations", confirmations);
        out.put("openedUrls", view.getOpenedUrls());
        out.put("returnData", view.getReturnData());
        if (!view.getClientCommands().isEmpty() || !view.getService(IClientViewProxy.class).getActions().isEmpty()) {
            List<Object> calls = new ArrayList<>();
            view.getClientCommands().forEach(c -> calls.add(c[0]));
            view.getService(IClientViewProxy.class).getActions().forEach(a -> calls.add(a.getName()));
            out.put("clientCalls", calls);
        }
        out.put("closed", view.isClosed());
        if (view instanceof ListView) {
            out.put("refreshCount", ((ListView) view).getRefreshCount());
        }
        return json(out);
    }

    /** The latest form of this id the parent showed, if it is still open. */
    private static FormView lastShown(FormView parent, String formId) {
        List<FormShowParameter> shown = parent.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (formId.equals(shown.get(i).getFormId())) {
                IFormView child = SessionManager.getCurrent().getView(shown.get(i).getPageId());
                return child instanceof FormView && !((FormView) child).isClosed() ? (FormView) child : null;
            }
        }
        return null;
    }

    /** The entity's list, opened with its plug-ins: a stored record is opened from it, as a user does. */
    private static FormView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        ListView view = new ListView(p);
        view.bindPlugins();
        view.open();
        return view;
    }

    private static void event(FormView view, String e) {
        String[] w = e.split(":", 3);
        switch (w[0]) {
            case "click":
                view.getControl(w[1]).click();
                break;
            case "button":
                ((TextEdit) view.getControl(w[1])).buttonClick();
                break;
            case "item":
                view.getControl(w[1]).itemClick(w[2], w[2]);
                break;
            case "change":
                String change = e.substring("change:".length());
                int eq = change.indexOf('=');
                view.getModel().setValue(change.substring(0, eq), change.substring(eq + 1));
                break;
            case "addrow":
                view.newEntryRow(w[1]);
                break;
            case "focus":
                view.getModel().setEntryCurrentRowIndex(w[1], Integer.parseInt(w[2]));
                if (view.getControl(w[1]) instanceof AbstractGrid) {
                    ((AbstractGrid) view.getControl(w[1])).rowClick(Integer.parseInt(w[2]));
                }
                break;
            case "row":
                ((ListView) view).clickRow(new ListSelectedRow(pk(view, w[1])));
                break;
            case "link":
                ((ListView) view).clickHyperLink(w[1], new ListSelectedRow(pk(view, w[2])));
                break;
            case "tab":
                ((Tab) view.getControl(w[1])).selectTab(w[2]);
                break;
            case "custom":
                String[] c = e.split(":", 4);
                view.getControl(c[1]).clientCall(c[2], c.length > 3 ? JSON.parse(params(view, c[3])) : null);
                break;
            case "select":
                List<Long> pks = new ArrayList<>();
                for (String pk : w[1].split(",")) {
                    pks.add(pk(view, pk));
                }
                ((ListView) view).selectRows(pks);
                break;
            case "op":
                view.invokeOperation(w[1]);
                break;
            case "confirm":
                view.answerConfirm(w[1], MessageBoxResult.valueOf(w[2]), null);
                break;
            case "closechild":
                List<FormShowParameter> shown = view.getShownForms();
                if (shown.isEmpty()) {
                    throw new IllegalStateException("the form showed no form to close");
                }
                IFormView child = SessionManager.getCurrent().getView(shown.get(shown.size() - 1).getPageId());
                if (child == null) {
                    throw new IllegalStateException("the last shown form is closed already");
                }
                if (w.length > 1) {
                    child.returnDataToParent(JSON.parse(e.substring("closechild:".length())));
                }
                child.close();
                break;
            case "close":
                view.close();
                break;
            default:
                throw new IllegalArgumentException("unknown event " + e);
        }
    }

    /** A list row's primary key: given as is, or "#n" for the n-th row (from 0) of the list page. */
    private static Long pk(FormView view, String ref) {
        return ref.startsWith("#") ? (Long) ((ListView) view).loadData(0, Integer.MAX_VALUE).get(Integer.parseInt(ref.substring(1))).getPkValue()
                : Long.valueOf(ref);
    }

    /** A client call's JSON with each "${name}" replaced by the form's custom parameter of that name, as the client passes them. */
    private static String params(FormView view, String json) {
        Matcher m = Pattern.compile("\\$\\{(\\w+)}").matcher(json);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((Object) view.getFormShowParameter().getCustomParam(m.group(1)))));
        }
        return m.appendTail(out).toString();
    }

    private static String api(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(w[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> params = w.length > 1 ? JSON.parseObject(w[1]) : new JSONObject();
        return json(plugin.doCustomService(params));
    }

    private static String upgrade(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        IUpgradeService service = (IUpgradeService) Class.forName(w[0]).getDeclaredConstructor().newInstance();
        String ver = w.length > 1 ? w[1] : "1.0";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("before", service.beforeExecuteSql(ver, null, "sys", null));
        out.put("after", service.afterExecuteSql(ver, null, "sys", null));
        return json(out);
    }

    private static String task(String rest) throws Exception {
        String[] w = rest.split("\\s+", 2);
        AbstractTask task = (AbstractTask) Class.forName(w[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> param = w.length > 1 ? JSON.parseObject(w[1]) : new JSONObject();
        task.execute(RequestContext.get(), param);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("progress", task.getProgress());
        out.put("customData", task.getCustomData());
        return json(out);
    }

    private static String job(String rest) {
        String[] w = rest.split("\\s+", 2);
        JobInfo job = w.length > 1 ? JSON.parseObject(w[1], JobInfo.class) : new JobInfo();
        job.setJobType(JobType.valueOf(w[0]));
        JobClient.dispatch(job);
        return "job " + job.getId() + " handed to the scheduler as " + w[0];
    }

    private static String mq(String rest) throws Exception {
        String[] w = rest.split("\\s+", 3);
        Object message;
        if (w.length > 2 && !w[1].startsWith("{") && !w[1].startsWith("[") && !w[1].startsWith("\"")) {
            message = JSON.parseObject(w[2], Class.forName(w[1]));
        } else {
            message = JSON.parse(rest.substring(w[0].length()).trim());
        }
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("host", w[0]);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
        return "published to " + w[0];
    }
}
