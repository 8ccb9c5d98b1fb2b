/*
 * Resolves the user ids of participants defined by a relation to reference people. Both public
 * entry points turn the participant model's reference person into an expression; the next-node
 * variant first substitutes macros through ConditionUtil. resolve then evaluates the expression
 * and converts the result to ids. It takes organizations from the reference-org expression or,
 * when that is absent, from the reference people's departments. It passes persons, bill key,
 * entity number and an "orgIds" parameter to an IRelationParser chosen by relation type. The class
 * has no instance fields and is reached as one shared instance through getInstance.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.participant.IRelationParser;
import kd.bos.workflow.engine.impl.calculator.participant.ParticipantServiceFactory;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * Participants given by a relation: the people in a relation (self, superior, equal,
 * subordinate, ...) to reference people (an expression such as "${proc.initiator}", a process
 * macro such as "PROC_initiator", or a bill field) within the reference organizations (an
 * expression, else the departments of the reference people).
 */
public class RelationParticipantParser {

    protected static final Log logger = LogFactory.getLog(RelationParticipantParser.class);
    /**
     * Relation type used when the model gives none, and again when no parser is registered for the
     * given type.
     */
    private static final String DEFAULT_SERVICE = "adminOrgService";
    private static final RelationParticipantParser INSTANCE = new RelationParticipantParser();

    private RelationParticipantParser() {
    }

    public static RelationParticipantParser getInstance() {
        return INSTANCE;
    }

    /**
     * Here the reference expression goes to resolve as reference() rewrote it, with process macros
     * read from the running process.
     */
    public List<Long> getUsers(VariableScope scope, ParticipantModelEntity pme, String businessKey) {
        return resolve(scope, pme, businessKey, reference(pme));
    }

    /**
     * The same while the next nodes are calculated: approvers and the last approver known so far
     * stand in for the process macros of the reference people.
     */
    public List<Long> getUsersForCaculatorNextNode(VariableScope scope, ParticipantModelEntity pme, String businessKey,
            Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
        // Only the reference person is run through macro substitution; the reference-org
        // expression is still evaluated as configured inside resolve.
        String reference = ConditionUtil.handleMacroForCalculateNextNode(reference(pme), null,
                nodeIdMapAgreePersonId, lastAssign, null, scope);
        return resolve(scope, pme, businessKey, reference);
    }

    private List<Long> resolve(VariableScope scope, ParticipantModelEntity pme, String businessKey, String referenceExpr) {
        // A null or empty reference expression evaluates to null and so yields an empty list of
        // reference people.
        List<Long> referencePersons = toIds(evaluate(scope, referenceExpr));
        // When the model sets no reference org, the organizations are the reference people's
        // departments, which is an empty list when there are no reference people.
        List<Long> orgIds = WfUtils.isNotEmpty(pme.getReferenceOrg()) ? toIds(evaluate(scope, pme.getReferenceOrg()))
                : departmentsOf(referencePersons);
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", orgIds);
        // A null or empty relation type selects adminOrgService; a type for which the factory has
        // no parser also falls back to it below.
        String service = WfUtils.isEmpty(pme.getRelationType()) ? DEFAULT_SERVICE : pme.getRelationType();
        IRelationParser parser = ParticipantServiceFactory.getInstance().getRelationParser(service);
        if (parser == null) {
            parser = ParticipantServiceFactory.getInstance().getRelationParser(DEFAULT_SERVICE);
        }
        String entityNumber = WfUtils.getEntityNumberFromVariableScope(scope);
        // A null relation means "self"; any unrecognised value also reaches parseSelf through the
        // default branch of the switch.
        String relation = pme.getPersonRelation() == null ? "self" : pme.getPersonRelation();
        logger.info(String.format("relation participants: persons %s, orgs %s, relation %s", referencePersons, orgIds, relation));
        // Example: relation "superior", reference person 100 and no reference org put user 100's
        // departments into params["orgIds"], then call parseSuperior with [100].
        switch (relation) {
            case "superior":
                return parser.parseSuperior(referencePersons, businessKey, entityNumber, params);
            case "indirectSuperior":
                return parser.parseIndirectSuperior(referencePersons, businessKey, entityNumber, params);
            case "equal":
                return parser.parseEqual(referencePersons, businessKey, entityNumber, params);
            case "subordinate":
                return parser.parseSubordinate(referencePersons, businessKey, entityNumber, params);
            case "indirectSubordinate":
                return parser.parseIndirectSubordinate(referencePersons, businessKey, entityNumber, params);
            default:
                return parser.parseSelf(referencePersons, businessKey, entityNumber, params);
        }
    }

    /** The reference person; a process macro "PROC_<name>" is read as proc.<name>. */
    private static String reference(ParticipantModelEntity pme) {
        String ref = pme.getReferencePerson();
        // Values without the prefix, including full expressions such as "${proc.initiator}", pass
        // through unchanged, and null stays null.
        return ref != null && ref.startsWith(ExpressionCalculatorUtil.PROCESS_PREFIX)
                ? "proc." + ExpressionCalculatorUtil.removeFieldPrefix(ref) : ref;
    }

    private static Object evaluate(VariableScope scope, String expression) {
        if (WfUtils.isEmpty(expression)) {
            return null;
        }
        String expr = expression.trim();
        // Bare expressions are wrapped, so " proc.initiator " becomes "${proc.initiator}"; one
        // already starting with "${" after trimming is kept as it is.
        if (!expr.startsWith("${")) {
            expr = "${" + expr + "}";
        }
        return ExpressionCalculatorUtil.parseValue(null, scope, expr, null);
    }

    /** Ids from a value that is an id, a text of ids ("1,2"), a base-data object or a collection of those. */
    private static List<Long> toIds(Object value) {
        List<Long> ret = new ArrayList<>();
        if (value == null) {
            return ret;
        }
        // Collections are flattened recursively, so a list mixing base-data objects and id texts
        // yields all their ids in iteration order.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                ret.addAll(toIds(item));
            }
        } else if (value instanceof DynamicObject) {
            // A base-data object contributes its primary key, parsed through its string form; a
            // null key adds nothing.
            Object id = ((DynamicObject) value).getPkValue();
            if (id != null) {
                ret.add(Long.valueOf(id.toString()));
            }
        } else if (value instanceof Number) {
            ret.add(((Number) value).longValue());
        } else {
            // Any other value is split on commas and trimmed: "1, 2,,3" gives [1, 2, 3]. A part
            // that is not a number throws NumberFormatException.
            for (String part : value.toString().split(",")) {
                if (WfUtils.isNotEmpty(part.trim())) {
                    ret.add(Long.valueOf(part.trim()));
                }
            }
        }
        return ret;
    }

    private static List<Long> departmentsOf(List<Long> userIds) {
        List<Long> ret = new ArrayList<>();
        // No reference people means no query.
        if (userIds.isEmpty()) {
            return ret;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_user", "id,entryentity.dpt dpt",
                new QFilter[] { new QFilter("id", "in", userIds) });
        for (DynamicObject row : rows) {
            long dpt = row.getLong("dpt");
            // Department ids of zero or below are dropped, and each department is kept once, in
            // first-seen order. Two users in the same department therefore give one org id.
            if (dpt > 0 && !ret.contains(dpt)) {
                ret.add(dpt);
            }
        }
        return ret;
    }
}
