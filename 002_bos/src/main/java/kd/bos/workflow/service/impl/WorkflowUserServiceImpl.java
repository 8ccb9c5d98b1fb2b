/*
 * Answers workflow participant queries for a user's superior or the superior's superior, working
 * from the user's department positions returned by UserServiceHelper. getPerson validates the
 * query, dispatches to getSuperior or getIndirectSuperior, logs the outcome and strips the
 * caller's break user ids. getSuperior picks one department, then returns its superior or,
 * depending on configuration, its managers. Alongside this, helper methods look up each returned
 * person's position in a reference organization and put it in the current CommandContext's user
 * position cache. Problems found along the way are reported through the query parameter's error
 * message rather than thrown.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.service.WorkflowUserService;

/**
 * 隶属关系人员查询
 */
public class WorkflowUserServiceImpl implements WorkflowUserService {

	private static Log log = LogFactory.getLog(WorkflowUserServiceImpl.class);

	private static final String ID = "id";
	private static final String DPT = "dpt";
	private static final String ISPARTJOB = "ispartjob";
	private static final String SUPERIOR = "superior";
	private static final String ISINCHARGE = "isincharge";
	private static final String ENTRYENTITY = "entryentity";

	/**
	 * A null parameter throws. A null query type returns an empty list with the error message set.
	 * Any type other than the two superior kinds falls to the default branch and also returns an
	 * empty list.
	 */
	@Override
	public List<Long> getPerson(PersonQueryParam personQueryParam) {
		if (personQueryParam == null) {
			throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空", "WorkflowUserServiceImpl_0", "bos-wf-engine", new Object[0]));
		}

		PersonQueryType queryType = personQueryParam.getQueryType();

		// 打印入参信息
		log.info(String.format("PersonQueryParam orgId[%s] userId[%s] queryType[%s] isQuerySuperior[%s]",
				personQueryParam.getOrgId(), personQueryParam.getUserId(), queryType, personQueryParam.isQuerySuperior()));

		String resultMsg = "";
		List<Long> resultList = new ArrayList<Long>();

		if (queryType == null) {
			resultMsg = ResManager.loadKDString("查询类型不能为空", "WorkflowUserServiceImpl_1", "bos-wf-engine", new Object[0]);
			personQueryParam.setErrorMsg(resultMsg);
			return resultList;
		}

		try {
			switch (queryType) {
			case MANAGER_OF_SUPERIOR:
				resultList = getSuperior(personQueryParam);
				break;
			case MANAGER_OF_INDIRECT_SUPERIOR:
				resultList = getIndirectSuperior(personQueryParam);
				break;
			default:
				break;
			}
		} finally {
			if (StringUtils.isNotBlank(resultMsg)) {
				log.info(String.format("getPerson[%s] error info[%s]", queryType, resultMsg));
			}

			// Runs in finally, so the result is logged even when a lookup throws; in that case the
			// list is still the empty one created above.
			int count = resultList.size();
			if (count == 0) {
				log.info(String.format("getPerson[%s] count[0]", queryType));
			} else {
				StringBuilder idStr = new StringBuilder();
				for (Long id : resultList) {
					// Each id gets a leading comma that substring(1) drops, e.g. [3, 8] builds
					// ",3,8" and logs "3,8".
					idStr.append(',').append(String.valueOf(id));
				}
				log.info(String.format("getPerson[%s] count[%s] userId[%s] ", queryType, count,
						idStr.toString().substring(1)));
			}
		}

		// Sets the error message only when one exists, keeping any message set during getSuperior.
		if (StringUtils.isNotBlank(resultMsg)) {
			personQueryParam.setErrorMsg(resultMsg);
		}

		List<Long> breakUserIds = personQueryParam.getBreakUserIds();

		if (Utils.isListNotEmpty(breakUserIds)) {
			// removeAll drops every occurrence of each break id, e.g. [5, 7, 5] minus [5] leaves
			// [7].
			resultList.removeAll(breakUserIds);
		}

		return resultList;
	}

	/**
	 * 获取上级
	 *
	 * @param personQueryParam
	 * @return
	 */
	private List<Long> getSuperior(PersonQueryParam personQueryParam) {
		// The decision order is as follows. When WfConfigurationUtil.isDeptPrincipalPrefer() is
		// true and the main department has a superior, that superior wins. Otherwise a part-time
		// department whose id equals orgId beats the main department. The chosen department's
		// superior is returned, or its managers when none is set and
		// isUsePrincipalWhenSuperiorEmpty allows it, else an empty list. Example: main department
		// A with superior S1 and part-time B with superior S2, orgId = B, gives [S2] without the
		// preference and [S1] with it.
		List<Long> ret = new ArrayList<Long>();
		String resultMsg = "";

		long orgId = personQueryParam.getOrgId();
		long userId = personQueryParam.getUserId();
		// 指定了被查询用户，则以被查询用户来查主属部门，而不是当前用户
		if (orgId == 0) {
			orgId = UserServiceHelper.getUserMainOrgId(userId);
		}

		// If orgId is still zero after the fallback, or if no positions come back below, the error
		// is stored on the parameter and an empty list is returned.
		if (orgId == 0) {
			resultMsg = ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门", "WorkflowUserServiceImpl_2", "bos-wf-engine", new Object[0]);

			personQueryParam.setErrorMsg(resultMsg);
			return ret;
		}

		List<Long> userIds = new ArrayList<>();
		userIds.add(userId);
		List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(userIds);

		if (WfUtils.isEmptyForCollection(userPositions)) {
			resultMsg = ResManager.loadKDString("岗位信息为空", "WorkflowUserServiceImpl_3", "bos-wf-engine", new Object[0]);
			personQueryParam.setErrorMsg(resultMsg);
			return ret;
		}

		Map<String, Object> mainDeptInfo = null;
		Map<String, Object> partJobDeptInfo = null;
		// Rows without a department are skipped. A later main-job row replaces an earlier one. A
		// part-time row is kept only when its department id equals orgId, and again the last one
		// wins.
		for (Map<String, Object> positions : userPositions) {
			if (null == positions.get(ENTRYENTITY))
				continue;

			List<Map<String, Object>> objectList = (List<Map<String, Object>>) positions.get(ENTRYENTITY);
			if (WfUtils.isNotEmptyForCollection(objectList)) {
				for (Map<String, Object> m : objectList) {
					if (null == m.get(DPT))
						continue;

					DynamicObject dept = (DynamicObject) m.get(DPT);
					if (!((Boolean) m.get(ISPARTJOB))) {
						mainDeptInfo = new HashMap<String, Object>();
						mainDeptInfo.put(ID, dept.get(ID));
						mainDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
						mainDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
					} else {
						// Unboxes the department id for a numeric comparison against the primitive
						// orgId.
						if (orgId == (Long) dept.get(ID)) {
							partJobDeptInfo = new HashMap<String, Object>();
							partJobDeptInfo.put(ID, dept.get(ID));
							partJobDeptInfo.put(SUPERIOR, m.get(SUPERIOR));
							partJobDeptInfo.put(ISINCHARGE, m.get(ISINCHARGE));
						}
					}
				}
			}
		}

		// 优先获取主部门的部门领导
		if (WfConfigurationUtil.isDeptPrincipalPrefer()) {
			if (null != mainDeptInfo && null != mainDeptInfo.get(SUPERIOR)) {
				DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
				Long superiorId = (Long) superior.get(ID);
				ret.add(superiorId);
				// Only fills the command context's position cache for the returned ids; ret itself
				// is not changed.
				getDownwardPositionByUserIdAndReferenceOrg(ret,orgId);
				return ret;
			}
		}

		if (null != partJobDeptInfo) {
			if (null != partJobDeptInfo.get(SUPERIOR)) {
				DynamicObject partJobSuperior = (DynamicObject) partJobDeptInfo.get(SUPERIOR);
				ret.add((Long) partJobSuperior.get(ID));
				getDownwardPositionByUserIdAndReferenceOrg(ret,orgId);
			} else {
				if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
					ret = getManagersByDept(partJobDeptInfo);
				}
			}
		} else {
			if (null != mainDeptInfo) {
				if (null != mainDeptInfo.get(SUPERIOR)) {
					DynamicObject superior = (DynamicObject) mainDeptInfo.get(SUPERIOR);
					Long superiorId = (Long) superior.get(ID);
					ret.add(superiorId);
					getDownwardPositionByUserIdAndReferenceOrg(ret,orgId);
				} else {
					if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
						ret = getManagersByDept(mainDeptInfo);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 根据参照组织及其下级组织确定参与人的职位，并放入commandcontext。如果
	 * 参与人在这些组织中有多个部门，则取按照层级关系最顶层的组织的职位
	 * 
	 * @param userIds 设置的参与对象 referenceOrg 参照组织
	 */
	private void getDownwardPositionByUserIdAndReferenceOrg(List<Long> userIds, long referenceOrg) {
		log.info("进入了指定人员的处理，根据参与人设置的参照组织进行处理");
		CommandContext commandContext = Context.getCommandContext();

		List<Long> orgIds = new ArrayList<>();
		orgIds.add(referenceOrg);
		// 获取参照组织及其下级组织。这里将下级组织也都获取到，可以避免后面的遍历。如果人不在这些组织下，则直接无需处理
		List<Long> referOrgAllSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);

		// A null or empty organization list means no department can match, so no position is
		// cached for anyone.
		if (referOrgAllSubordinateOrgs == null || referOrgAllSubordinateOrgs.isEmpty()) {
			log.info(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s。所以直接返回，不放入commandcontext处理", referenceOrg,
					0, null));
			return;
		} else {
			log.info(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s", referenceOrg, referOrgAllSubordinateOrgs.size(),
					referOrgAllSubordinateOrgs.toString()));
		}

		// 将所有的人员职位一次查询完，放入到map中，后续不再调用接口。
		// 用户id和userdptpositionMap建立关系
		Map<Long, Map<Long, ILocaleString>> userDptPositionMap = new HashMap<>();
		// Positions for all users are fetched in one call and then trimmed, so the loop below
		// makes no further position lookups.
		getAllUserPosition(userIds, userDptPositionMap);

		// 删除该人无需处理的职位
		deleteOutOfTargetOrg(referOrgAllSubordinateOrgs, userDptPositionMap);

		// For each user: no remaining department skips the user, and one department caches its
		// position. Several departments are reduced by ExpressionCalculatorUtil.getOrgIdList, and
		// a position is cached only when exactly one id comes back. For example, departments {10,
		// 20} reduced to [10] cache the position held in 10, while [10, 20] caches nothing.
		for (Long userId : userIds) {
			// 获取该人的所有职位
			Map<Long, ILocaleString> userDptPosition = userDptPositionMap.get(userId);
			if (userDptPosition == null || userDptPosition.isEmpty()) {
				log.info(userId + "的与参照组织相关的部门为空，继续循环其他人");
				continue;
			} else if (userDptPosition.size() == 1) {
				// 就一个职位，则直接取出，放入commandcontext中，供后面取用
				Map.Entry<Long, ILocaleString> userDptPositionOne = userDptPosition.entrySet().iterator().next();

				// 将该人员的单个部门和职位放入commandcontext
				ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,
						userDptPositionOne.getValue(), "relation");
				commandContext.putUserPosoitionCache(participantPositionEntity);
				log.info(String.format("%s的与参照组织相关的部门为1个，将职位%s放入commandcontext，继续循环其他人", userId, userDptPositionOne.getValue()));
			} else {
				// 存在多个职位，则取层级最高的对应的职位
				List<Long> userDptIds = new ArrayList<>(userDptPosition.size());
				Set<Long> dptIdSet = userDptPosition.keySet();
				for (Long dptId : dptIdSet) {
					userDptIds.add(dptId);
				}

				log.info(String.format("%s的与参照组织相关的部门为%s个,将%s进行层级处理", userId, userDptPosition.size(), userDptIds.toString()));

				// 获取层级最高的组织
				List<Long> orgIdList = ExpressionCalculatorUtil.getOrgIdList(userDptIds);
				if (orgIdList != null && orgIdList.size() == 1) {
					Long orgId = orgIdList.get(0);
					ILocaleString userPosition = userDptPosition.get(orgId);

					ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,
							userPosition, "relation");
					commandContext.putUserPosoitionCache(participantPositionEntity);
					log.info(String.format("层级处理后，%s的最上层组织只有一个，取%s组织的职位%s", userId, orgId, userPosition.toString()));
				}
			}
		}
	}

	/**
	 * Removes through the iterator so entries can be dropped mid-iteration without a
	 * ConcurrentModificationException. Users whose departments all fall outside stay in the outer
	 * map with an empty map, which the caller treats like an absent user.
	 */
	protected void deleteOutOfTargetOrg(List<Long> referOrgAllSubordinateOrgs,
									  Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
		// 首先，去除无关的组织
		Set<Map.Entry<Long, Map<Long, ILocaleString>>> userDptPositionMapEntrySet = userDptPositionMap.entrySet();
		for (Map.Entry<Long, Map<Long, ILocaleString>> entry : userDptPositionMapEntrySet) {
			Map<Long, ILocaleString> dptPosition = entry.getValue();
			Iterator<Map.Entry<Long, ILocaleString>> dptPositionMapIter = dptPosition.entrySet().iterator();
			while (dptPositionMapIter.hasNext()) {
				Map.Entry<Long, ILocaleString> dptPositionEntry = dptPositionMapIter.next();
				Long dptId = dptPositionEntry.getKey();
				if (!referOrgAllSubordinateOrgs.contains(dptId)) {
					dptPositionMapIter.remove(); // 不包含的一律删除
				}
			}
			log.info(String.format("删除无关组织后，人员%s剩余的职位部门map为：%s", entry.getKey(), dptPosition == null ? null : dptPosition.toString()));
		}
	}

	/**
	 * Keys each returned record by its id field and maps department id to the row's position
	 * value; if two rows share a department, the later row's position is kept. The map passed in
	 * is filled in place and is the method's only output.
	 */
	protected void getAllUserPosition(List<Long> userIds, Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
		List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);

		log.info(String.format("拿到所有人的职位信息，人员分别为%s", userIds.toString()));

		for (Map<String, Object> userPositionMap : userPositionList) {
			List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userPositionMap.get(ENTRYENTITY);

			Map<Long, ILocaleString> dptPositionMap = new HashMap<>(entryentityRows.size());
			for (Map<String, Object> entryentityRow : entryentityRows) {
				DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
				Long userDptId = dptDynamicObject.getLong(ID);
				dptPositionMap.put(userDptId, (ILocaleString)entryentityRow.get("position"));
			}

			Long userId = (Long) userPositionMap.get(ID);
			userDptPositionMap.put(userId, dptPositionMap);

			log.info(String.format("参与人%s的所有部门职位关系为：%s", userId, userDptPositionMap.toString()));
		}
	}

	/**
	 * 获取部门负责人，主管等
	 *
	 * @param deptInfo
	 * @return List<Long>
	 */
	private List<Long> getManagersByDept(Map<String, Object> deptInfo) {
		// A null isincharge counts as not in charge. In charge and below the root: the managers of
		// the first organization getSuperiorOrgs returns, or an empty list if it returns none. In
		// charge at the root, or with no root id: the department's own managers. Not in charge:
		// the department's own managers. Each path caches positions for the organization whose
		// managers were taken.
		List<Long> ret = new ArrayList<>();

		Object isInCharge = deptInfo.get(ISINCHARGE);
		long orgId = (Long) deptInfo.get(ID);

		if (null != isInCharge && ((Boolean) isInCharge)) {
			// 获取根组织ID，本人是负责人且不在根组织时取上级组织的负责人
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			if (!WfUtils.isNotEmpty(rootOrgId) || rootOrgId == orgId) {
				ret = UserServiceHelper.getManagersOfOrg(orgId);
				putRetPositionToCache(ret,orgId);
				return ret;
			}
			List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
			if (WfUtils.isNotEmptyForCollection(parentIds)) {
				long parentId = parentIds.get(0);
				ret = UserServiceHelper.getManagersOfOrg(parentId);
				putRetPositionToCache(ret,parentId);
			}

			return ret;
		} else {
			ret = UserServiceHelper.getManagersOfOrg(orgId);
			putRetPositionToCache(ret,orgId);
		}

		return ret;
	}

	//设置人员在参照组织下的职位
	private void putRetPositionToCache(List<Long> userIds, long orgId) {
		// Matches each user's rows by the department's masterid field, not id, against orgId. The
		// break means only the first matching row per user is cached, and a user with no matching
		// row gets no entry.
		log.info("未指定人员处理，根据关系计算的人员，同理得职位。参照组织为：" + orgId);
		CommandContext commandContext = Context.getCommandContext();

		List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
		log.info(String.format("得到%s个人的职位，人员分别为：%s；人员职位信息为：%s",userIds.size(),userIds.toString(),userPositionList.toString()));
		for (Map<String, Object> userPositionMap : userPositionList) {
			Long userId = (Long)userPositionMap.get(ID);
			List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>) userPositionMap.get(ENTRYENTITY);

			log.info(String.format("%s的任职信息为%s", userId,entryentityRows));

			for (Map<String, Object> entryentityRow : entryentityRows) {
				DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
				long dptId = dptDynamicObject.getLong("masterid");
				if(dptId == orgId){
					ILocaleString userPosition = (ILocaleString) entryentityRow.get("position");

					ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition, "relation");
					commandContext.putUserPosoitionCache(participantPositionEntity);
					log.info(String.format("%s在参照组织下有任职信息为：%s", userId, userPosition.toString()));
					break;
				}
			}
		}
	}

	/**
	 * 寻找上级的上级
	 *
	 * @param personQueryParam
	 * @return
	 */
	private List<Long> getIndirectSuperior(PersonQueryParam personQueryParam) {
		// Only superiors kept by WfUtils.filterEnableUsers are followed. The caller's parameter is
		// changed: userId ends as the last followed superior while orgId is kept, so a given orgId
		// is reused for every superior and a zero one makes each superior fall back to their own
		// main organization. Results are appended without removing duplicates, so two superiors
		// sharing a superior yield that id twice. An error message stored by one getSuperior call
		// may be replaced by a later one.
		List<Long> ret = new ArrayList<Long>();

		List<Long> superiorList = getSuperior(personQueryParam);
		List<Long> enableUsers = WfUtils.filterEnableUsers(superiorList);
		if (WfUtils.isNotEmptyForCollection(enableUsers)) {
			for (Long superiorId : enableUsers) {
				personQueryParam.setUserId(superiorId);
				ret.addAll(getSuperior(personQueryParam));
			}
		}
		return ret;
	}
}
