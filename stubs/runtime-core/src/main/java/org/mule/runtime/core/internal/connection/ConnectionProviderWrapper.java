// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
package org.mule.runtime.core.internal.connection;

import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;

/**
 * A provider that passes on to another and knows the name of the config that owns it.
 */
public class ConnectionProviderWrapper<C> implements ConnectionProvider<C> {

  private final ConnectionProvider<C> delegate;
  private final String ownerConfigName;

  public ConnectionProviderWrapper(ConnectionProvider<C> delegate, String ownerConfigName) {
    this.delegate = delegate;
    this.ownerConfigName = ownerConfigName;
  }

  @Override
  public C connect() throws ConnectionException {
    return delegate.connect();
  }

  @Override
  public void disconnect(C connection) {
    delegate.disconnect(connection);
  }

  public Optional<String> getOwnerConfigName() {
    return Optional.ofNullable(ownerConfigName);
  }
}
