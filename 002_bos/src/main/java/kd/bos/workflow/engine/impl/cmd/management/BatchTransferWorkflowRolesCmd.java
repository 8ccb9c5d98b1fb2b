/*
 * Moves a user's workflow role entries to other users in two steps. First, for each selected role,
 * it collects the entries whose user is the origin user, and WorkflowRoleResetApproverCmd hands
 * those roles to the first receiver. Then it reloads the same roles. For each further receiver it
 * adds a copy of every collected entry's organisation, position and alternate settings, skipping
 * any organisation the receiver already holds in that role. Every touched role is saved and listed
 * in the details, and the title counts the roles.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

/**
 * Hands a user's places in workflow roles to the receivers: in each given role the user's entries
 * go to the first receiver (WorkflowRoleResetApproverCmd, with its change log), and every further
 * receiver gets an entry like each of them (same organisation, position and alternate) unless he
 * already has one for that organisation. The answer holds a title and the details per role.
 */
public class BatchTransferWorkflowRolesCmd implements Command<Map<String, String>> {

    /**
     * roleIds and receiverIds are comma-separated ids parsed by toIds; originId is a single user
     * id.
     */
    private String roleIds;
    private String originId;
    private String receiverIds;

    public BatchTransferWorkflowRolesCmd(String roleIds, String originId, String receiverIds) {
        this.roleIds = roleIds;
        this.originId = originId;
        this.receiverIds = receiverIds;
    }

    @Override
    public Map<String, String> execute(CommandContext commandContext) {
        Map<String, String> result = new HashMap<>();
        List<Long> ids = toIds(roleIds);
        List<Long> receivers = toIds(receiverIds);
        // An empty originId or a null load result leads to the early answer below; a non-numeric
        // originId throws.
        DynamicObject origin = WfUtils.isEmpty(originId) ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(originId), "bos_user");
        if (ids.isEmpty() || receivers.isEmpty() || origin == null) {
            result.put("title", ResManager.loadKDString("没有需要移交的工作流角色。", "BatchTransferWorkflowRolesCmd_0", "bos-wf-engine"));
            result.put("details", "");
            return result;
        }
        RoleEntityManager roleManager = commandContext.getRoleEntityManager();
        // the entries of the origin user, per role, before the first receiver takes them
        Map<Long, List<DynamicObject>> originEntries = new HashMap<>();
        // Roles with no entry for the origin user are dropped, so they are neither reset nor
        // reported.
        for (RoleEntity role : roleManager.findByQueryFilters(new QFilter[] { new QFilter("id", "in", ids) },
                roleManager.getSelectFields(), null)) {
            List<DynamicObject> entries = new ArrayList<>();
            for (DynamicObject entry : role.getRoleEntry()) {
                if (entry.get("user") != null && origin.getPkValue().equals(((DynamicObject) entry.get("user")).getPkValue())) {
                    entries.add(entry);
                }
            }
            if (!entries.isEmpty()) {
                originEntries.put(role.getId(), entries);
            }
        }
        DynamicObject first = BusinessDataServiceHelper.loadSingle(receivers.get(0), "bos_user");
        // The first receiver is handled before the copies, so the roles reloaded below already
        // show the reset. This runs even when no role matched, with an empty list.
        new WorkflowRoleResetApproverCmd(origin, first, new ArrayList<>(originEntries.keySet()), Boolean.TRUE).execute(commandContext);
        StringBuilder details = new StringBuilder();
        for (RoleEntity role : roleManager.findByQueryFilters(new QFilter[] { new QFilter("id", "in", new ArrayList<>(originEntries.keySet())) },
                roleManager.getSelectFields(), null)) {
            DynamicObjectCollection entries = role.getRoleEntry();
            // This covers receivers from the second one on. With a single receiver the list is
            // empty, yet each role is still saved and reported.
            for (Long receiverId : receivers.subList(1, receivers.size())) {
                DynamicObject receiver = BusinessDataServiceHelper.loadSingle(receiverId, "bos_user");
                for (DynamicObject like : originEntries.get(role.getId())) {
                    // A receiver that cannot be loaded gets nothing. Entries added in this loop
                    // count as well: if the origin user has two entries in organisation A with
                    // different positions, the receiver gets only the first.
                    if (receiver == null || hasEntry(entries, receiverId, like.get("org"))) {
                        continue;
                    }
                    DynamicObject entry = entries.addNew();
                    entry.set("user", receiver);
                    entry.set("org", like.get("org"));
                    entry.set("userposition", like.get("userposition"));
                    entry.set("alternateType", like.get("alternateType"));
                    entry.set("alternateUser", like.get("alternateUser"));
                }
            }
            role.setRoleEntry(entries);
            roleManager.update(role);
            // Example: roles Approver (R01) and Checker (R02) give "Approver(R01)" and
            // "Checker(R02)", separated by CRLF.
            details.append(details.length() == 0 ? "" : "\r\n").append(String.format("%s(%s)", role.getName(), role.getNumber()));
        }
        // Resource text _1 takes the number of roles that had entries for the origin user; when
        // none had, the same _0 text as the early answer is used.
        result.put("title", originEntries.isEmpty()
                ? ResManager.loadKDString("没有需要移交的工作流角色。", "BatchTransferWorkflowRolesCmd_0", "bos-wf-engine")
                : String.format(ResManager.loadKDString("已移交%s个工作流角色。", "BatchTransferWorkflowRolesCmd_1", "bos-wf-engine"),
                        originEntries.size()));
        result.put("details", details.toString());
        return result;
    }

    private static boolean hasEntry(DynamicObjectCollection entries, Long userId, Object org) {
        // A null or non-object organisation matches only entries whose organisation is also
        // missing; users and organisations are compared by primary key.
        Object orgId = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : null;
        for (DynamicObject entry : entries) {
            Object user = entry.get("user");
            Object entryOrg = entry.get("org");
            Object entryOrgId = entryOrg instanceof DynamicObject ? ((DynamicObject) entryOrg).getPkValue() : null;
            if (user instanceof DynamicObject && userId.equals(((DynamicObject) user).getPkValue())
                    && (orgId == null ? entryOrgId == null : orgId.equals(entryOrgId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on commas and skips blank parts: " 12, ,34" gives [12, 34], null gives an empty list,
     * and a part that is not a number throws NumberFormatException.
     */
    private static List<Long> toIds(String text) {
        List<Long> ids = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(Long.valueOf(part.trim()));
                }
            }
        }
        return ids;
    }
}
