package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Lookups and deletion for resources grouped by deployment or linked to a model.
 */
public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

  /**
   * Deletes all resources belonging to the passed deploymentId.
   */
  void deleteResourcesByDeploymentId(Long deploymentId);

  /**
   * Finds the resource by the deploymentId and its name.
   */
  ResourceEntity findResourceByDeploymentIdAndResourceName(Long deploymentId, Long resourceName);

  /**
   * Finds all resources for the passed deploymentId.
   */
  List<ResourceEntity> findResourcesByDeploymentId(Long deploymentId);


    /**
     * type picks which resource column of the model is joined: graph_json, graph_xml or svg_xml.
     * Any other type falls back to graph_json.
     */
    ResourceEntity findByModelIdAndType(Long id, String type);
}
