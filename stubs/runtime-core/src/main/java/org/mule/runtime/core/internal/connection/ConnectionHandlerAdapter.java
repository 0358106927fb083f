// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;

/**
 * A connection handler that also tells its provider and can be closed.
 */
public interface ConnectionHandlerAdapter<T> extends ConnectionHandler<T> {

  ConnectionProvider<T> getConnectionProvider();

  void close() throws MuleException;
}
