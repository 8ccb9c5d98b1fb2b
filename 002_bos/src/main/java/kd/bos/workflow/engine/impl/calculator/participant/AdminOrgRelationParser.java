/*
 * Resolves workflow participants by their administrative-organization relation to a set of
 * reference persons. Each of the six interface methods fixes one relation key and delegates. Self,
 * equal, subordinate and indirect subordinate go through parse, which queries UserServiceHelper
 * for every organization and person pair. Superior and indirect superior go through parseNew,
 * which builds a PersonQueryParam per pair for the WorkflowUserService. Both read the
 * organizations from the "orgIds" entry of params and return a fresh list of user ids.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowUserService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 行政组织的上下级解析类
 */
public class AdminOrgRelationParser implements IRelationParser {
	/**
	 * Relation keys; the switch statements in parse and parseNew match the incoming personRelation
	 * against these exact strings, so a caller must pass one of them.
	 */
	private static final String SELF = "self";
	private static final String INDIRECT_SUPERIOR = "indirectSuperior";
	private static final String SUPERIOR = "superior";
	private static final String EQUAL = "equal";
	private static final String SUBORDINATE = "subordinate";
	private static final String INDIRECT_SUBORDINATE = "indirectSubordinate";
	protected static Log logger = LogFactory.getLog(AdminOrgRelationParser.class);

	@Override
	public List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		return parse(referencePersons, businessKey, entityNumber, params, SELF);
	}

	@Override
	public List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		// Superior relations go through parseNew rather than parse, so businessKey and
		// entityNumber are not used here.
		return parseNew(referencePersons, params, INDIRECT_SUPERIOR);
	}

	@Override
	public List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		return parseNew(referencePersons, params, SUPERIOR);
	}

	@Override
	public List<Long> parseEqual(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		return parse(referencePersons, businessKey, entityNumber, params, EQUAL);
	}

	@Override
	public List<Long> parseSubordinate(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		return parse(referencePersons, businessKey, entityNumber, params, SUBORDINATE);
	}

	@Override
	public List<Long> parseIndirectSubordinate(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params) {
		return parse(referencePersons, businessKey, entityNumber, params, INDIRECT_SUBORDINATE);
	}

	/**
	 * Returns an empty list when referencePersons is null or empty, personRelation is empty, or no
	 * organizations are given. That empty-organization case applies to "self" as well.
	 */
	public List<Long> parse(List<Long> referencePersons, String businessKey, String entityNumber,
			Map<String, Object> params, String personRelation) {
		List<Long> orgIds = new ArrayList<Long>();

		// The "orgIds" entry is cast unchecked to a list of Long; when it is absent, orgIds stays
		// empty and the method returns early below.
		if (params.get("orgIds") != null) {
			orgIds = (List<Long>) params.get("orgIds");
		}
		List<Long> userIds = new ArrayList<>();
		if (referencePersons == null || WfUtils.isEmpty(personRelation) || referencePersons.isEmpty()
				|| orgIds.isEmpty()) {
			return userIds;
		}
		PersonQueryType queryType = null;
		logger.info("RelationParticipantParser getUserIdsByPerson 参数 -- orgIds ："
				+ WfUtils.listToString(orgIds, ",") + "; referencePersons : "
				+ WfUtils.listToString(referencePersons, ",") + "");
		// For "self", the reference persons themselves are the result, duplicates included, and no
		// query is made.
		if (SELF.equals(personRelation)) {
			logger.info("personRelation is self");
			userIds.addAll(referencePersons);
		} else {
			// Any key not listed here leaves queryType null, so the guard below skips all queries
			// and the result is empty.
			switch (personRelation) {
			case INDIRECT_SUPERIOR:
				queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
				logger.info("personRelation is indirectSuperior and queryType :" + queryType);
				break;
			case SUPERIOR:
				queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
				logger.info("personRelation is superior and queryType :" + queryType);
				break;
			case EQUAL:
				queryType = PersonQueryType.ALL_OF_EQUATIVE;
				logger.info("personRelation is equal and queryType :" + queryType);
				break;
			case SUBORDINATE:
				queryType = PersonQueryType.ALL_OF_SUBORDINATE;
				logger.info("personRelation is subordinate and queryType :" + queryType);
				break;
			case INDIRECT_SUBORDINATE:
				queryType = PersonQueryType.ALL_OF_INDIRECT_SUBORDINATE;
				logger.info("personRelation is indirectSubordinate and queryType :" + queryType);
				break;
			}
			logger.info("RelationParticipantParser getUserIdsByPerson queryType : " + queryType);
			if (null != queryType) {
				for (Long orgId : orgIds) {
					for (Long referencePerson : referencePersons) {
						String resultForHelper = null;
						// The shared userIds list is handed to the helper on every call; the
						// returned string is only logged. With 2 organizations and 3 persons, this
						// runs 6 times against the same list.
						resultForHelper = UserServiceHelper.getPerson(orgId, referencePerson, queryType, userIds);
						logger.info("RelationParticipantParser getUserIdsByPerson result -- resultForHelper :"
								+ resultForHelper + "; userIds :" + WfUtils.listToString(userIds, ","));
					}
				}
			}
		}
		return userIds;
	}

	/**
	 * Unlike parse, this path tolerates null params, and an absent "orgIds" entry just makes the
	 * inner loop run zero times.
	 */
	public List<Long> parseNew(List<Long> referencePersons, Map<String, Object> params, String personRelation) {
		List<Long> userIds = new ArrayList<>();
		if (!WfUtils.isNotEmptyForCollection(referencePersons) || null == params || WfUtils.isEmpty(personRelation)) {
			return userIds;
		}
		List<Long> orgIds = new ArrayList<Long>();
		if (params.get("orgIds") != null) {
			orgIds = (List<Long>) params.get("orgIds");
		}
		// Only superior and indirect superior set a query type; any other key leaves it null when
		// it is passed in the query parameters.
		PersonQueryType queryType = null;
		switch (personRelation) {
		case SUPERIOR:
			queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
			break;
		case INDIRECT_SUPERIOR:
			queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
			break;
		}
		WorkflowUserService wfUserService = ServiceFactory.getService(WorkflowUserService.class);
		// Persons form the outer loop and organizations the inner one, so results are appended
		// grouped by person.
		for (Long userId : referencePersons) {
			for (Long orgId : orgIds) {
				PersonQueryParam personQueryParam = new PersonQueryParam();
				personQueryParam.setUserId(userId);
				personQueryParam.setOrgId(orgId);
				personQueryParam.setQueryType(queryType);
				// Results are appended without removing duplicates, so a user found through two
				// organizations appears twice.
				userIds.addAll(wfUserService.getPerson(personQueryParam));
			}
		}
		return userIds;
	}

}
