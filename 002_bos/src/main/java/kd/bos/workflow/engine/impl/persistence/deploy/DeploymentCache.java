/*
 * Contract for an id-keyed cache of deployed objects, whose add also carries a last-update time.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

public interface DeploymentCache<T> {

  T get(Long id);
  
  boolean contains(Long id);
  
  void add(Long id, T obj, String lastUpdateTime);
  
  void remove(Long id);
  
  void clear();

  int size();
  
}
