/*
 * Declares the accessors of a workflow resource: its name, localized content and plain data
 * string, the deployment it belongs to, a generated flag, its current language and a model id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ResourceEntity extends Entity {

  String getName();

  void setName(String name);

  ILocaleString getContent();

  void setContent(ILocaleString content);

  Long getDeploymentId();

  void setDeploymentId(Long deploymentId);

  @Override
  Object getPersistentState();

  void setGenerated(boolean generated);
  
  boolean isGenerated();

  void setModelId(Long modelId);

  Long getModelId();

  String getCurrentLanguage();

  void setCurrentLanguage(String currentLanguage);


  String getData();

  void setData(String data);
}
