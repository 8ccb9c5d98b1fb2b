/*
 * Resolves the ids of the persons that match a person query parameter.
 */
package kd.bos.workflow.service;

import java.util.List;

import kd.bos.permission.model.PersonQueryParam;

/**
 * 按隶属关系查询人员（上级、部门负责人等）。
 */
public interface WorkflowUserService {

	List<Long> getPerson(PersonQueryParam personQueryParam);

}
