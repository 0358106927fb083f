// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.connection;

/**
 * Opens and closes connections of one kind.
 */
public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);
}
