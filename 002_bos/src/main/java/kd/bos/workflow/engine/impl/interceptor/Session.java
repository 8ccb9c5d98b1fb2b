/*
 * Contract for a resource that can flush pending work and be closed.
 */
package kd.bos.workflow.engine.impl.interceptor;

public interface Session {

  void flush();

  void close();

}
