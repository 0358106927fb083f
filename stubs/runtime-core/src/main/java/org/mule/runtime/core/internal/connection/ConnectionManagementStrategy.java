// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;

/**
 * Decides how the connections of one provider are handed out.
 */
public abstract class ConnectionManagementStrategy<C> {

  protected final ConnectionProvider<C> connectionProvider;

  protected ConnectionManagementStrategy(ConnectionProvider<C> connectionProvider) {
    this.connectionProvider = connectionProvider;
  }

  public abstract ConnectionHandler<C> getConnectionHandler() throws ConnectionException;

  public abstract void close() throws MuleException;
}
