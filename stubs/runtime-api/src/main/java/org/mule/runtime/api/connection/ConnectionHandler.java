// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.connection;

/**
 * Hands out one connection; release() gives it back, invalidate() drops it.
 */
public interface ConnectionHandler<T> {

  T getConnection() throws ConnectionException;

  void release();

  void invalidate();
}
