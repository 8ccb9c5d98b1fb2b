/*
 * Rewrites the saved model and the participant rows of each listed definition so that every place
 * the origin user holds as a person participant goes to the receivers instead. execute parses the
 * comma-separated id strings. Per definition it first edits the resource's JSON data and each
 * localized JSON content through the recursive replacePerson, which reads originId from the field,
 * and then splits the matching participant rows. Only a definition where one of these steps
 * changed something is reloaded, logged, counted and named in the details; the others are passed
 * over silently.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * Hands a user's places as a named participant ("person") in the given process definitions to the
 * receivers: in the deployed model each such participant entry becomes one entry per receiver, the
 * definition's participant rows likewise, the definition is loaded again
 * (RemoveProcessDefinitionCacheByIdCmd) and the hand-over is logged. The answer holds a title and
 * the details per definition.
 */
public class BatchTransferProcessDefinitionsCmd implements Command<Map<String, String>> {

    /**
     * Comma-separated ids as the caller gives them; they are split only in execute, through toIds.
     */
    private String procDefIds;
    /**
     * The user id sought in participant entries; it is compared as a string in the JSON and in the
     * rows, and parsed as a Long only for the log.
     */
    private String originId;
    private String receiverIds;

    public BatchTransferProcessDefinitionsCmd(String procDefIds, String originId, String receiverIds) {
        this.procDefIds = procDefIds;
        this.originId = originId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> result = new HashMap<>();
        List<String> receivers = toIds(receiverIds);
        StringBuilder details = new StringBuilder();
        int count = 0;
        for (String id : toIds(procDefIds)) {
            // No receivers or no origin makes every definition null, so nothing changes and the
            // title reports zero. A non-numeric id makes Long.valueOf throw, which ends the whole
            // command.
            ProcessDefinitionEntity definition = receivers.isEmpty() || originId == null ? null
                    : commandContext.getProcessDefinitionEntityManager().findById(Long.valueOf(id));
            if (definition == null) {
                continue;
            }
            boolean changed = false;
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(definition.getResourceId());
            // Only text that starts with an opening brace after trimming is parsed, so a missing
            // resource or data in another format is left untouched.
            Object data = resource == null || resource.getData() == null || !resource.getData().trim().startsWith("{") ? null
                    : JSON.parse(resource.getData());
            // replacePerson edits the parsed tree in place, so that tree is written back, and only
            // when it reports a change.
            if (data != null && replacePerson(data, receivers)) {
                resource.setData(JSON.toJSONString(data));
                changed = true;
            }
            ILocaleString content = resource == null ? null : resource.getContent();
            if (content != null) {
                // Iterates a copy of the entries so that setItem can write into content while the
                // loop runs; each language's text is checked and rewritten on its own.
                for (Map.Entry<String, String> entry : new ArrayList<>(content.entrySet())) {
                    Object json = entry.getValue() == null || !entry.getValue().trim().startsWith("{") ? null : JSON.parse(entry.getValue());
                    if (json != null && replacePerson(json, receivers)) {
                        content.setItem(entry.getKey(), JSON.toJSONString(json));
                        changed = true;
                    }
                }
                resource.setContent(content);
            }
            // The resource is stored once, after both its data and its content were handled.
            if (changed) {
                commandContext.getResourceEntityManager().update(resource);
            }
            for (ParticipantModelEntity participant : commandContext.getParticipantModelEntityManager().findByQueryFilters(new QFilter[] {
                    new QFilter("procdefid", "=", definition.getId()), new QFilter("type", "=", "person"), new QFilter("value", "=", originId) })) {
                // one row per receiver: the row itself takes the first, a copy each other one
                for (String receiver : receivers.subList(1, receivers.size())) {
                    // The copy gets a null id so that the insert does not carry the original row's
                    // id.
                    ParticipantModelEntityImpl copy = ((ParticipantModelEntityImpl) participant).clone();
                    copy.setId(null);
                    copy.setValue(receiver);
                    commandContext.getParticipantModelEntityManager().insert(copy);
                }
                // Example: receivers [a, b, c] turn a matching row into a and add copies for b and
                // c, so one row becomes three.
                participant.setValue(receivers.get(0));
                commandContext.getParticipantModelEntityManager().update(participant);
                // A matched row counts as a change even when the resource was left as it was.
                changed = true;
            }
            if (!changed) {
                continue;
            }
            // Reloading and logging come only after both the resource and the rows are written.
            new RemoveProcessDefinitionCacheByIdCmd(definition.getId()).execute(commandContext);
            // originId is parsed here, so a non-numeric origin fails only at a definition that
            // actually changed; the receivers go into the log as the raw comma-separated text.
            commandContext.getWorksTransferLogEntityManager().insertWorksTransferLog(Long.valueOf(originId), receiverIds, 0L,
                    definition.getId(), 0L, "", "procdef");
            count++;
            // Entries are separated by a carriage return and line feed, with none before the
            // first, e.g. two definitions give A(k1), a line break, then B(k2).
            details.append(details.length() == 0 ? "" : "\r\n").append(String.format("%s(%s)", definition.getName(), definition.getKey()));
        }
        // A zero count picks the fixed message; otherwise the count is put into the localized
        // pattern.
        result.put("title", count == 0 ? ResManager.loadKDString("没有需要移交的流程。", "BatchTransferProcessDefinitionsCmd_0", "bos-wf-engine")
                : String.format(ResManager.loadKDString("已移交%s个流程。", "BatchTransferProcessDefinitionsCmd_1", "bos-wf-engine"), count));
        result.put("details", details.toString());
        return result;
    }

    /** Replaces, inside every "participant" list of the json, the origin person by the receivers. */
    private boolean replacePerson(Object json, List<String> receivers) {
        boolean changed = false;
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                if ("participant".equals(entry.getKey()) && entry.getValue() instanceof JSONArray) {
                    JSONArray people = (JSONArray) entry.getValue();
                    // Walks backwards so that copies inserted at i never shift entries still to be
                    // visited. Example: [x, origin, y] with receivers [a, b] loses origin, gets b
                    // and then a inserted at index 1, and ends as [x, a, b, y], keeping the
                    // receivers' order.
                    for (int i = people.size() - 1; i >= 0; i--) {
                        Object item = people.get(i);
                        if (item instanceof JSONObject && "person".equals(((JSONObject) item).getString("type"))
                                && originId.equals(((JSONObject) item).getString("value"))) {
                            people.remove(i);
                            for (int r = receivers.size() - 1; r >= 0; r--) {
                                JSONObject copy = ((JSONObject) item).clone();
                                copy.put("value", receivers.get(r));
                                people.add(i, copy);
                            }
                            changed = true;
                        }
                    }
                }
                // Every value, the participant list included, is searched as well, so participant
                // lists at any depth are replaced. The inserted copies are not matched again,
                // because the recursion only looks for participant keys inside the items.
                changed |= replacePerson(entry.getValue(), receivers);
            }
        } else if (json instanceof JSONArray) {
            for (Object item : (JSONArray) json) {
                changed |= replacePerson(item, receivers);
            }
        }
        return changed;
    }

    /**
     * Splits on commas, trims each part and drops blank ones; null gives an empty list and
     * duplicates are kept. Example: " 7, ,8" gives [7, 8].
     */
    private static List<String> toIds(String text) {
        List<String> ids = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(part.trim());
                }
            }
        }
        return ids;
    }
}
