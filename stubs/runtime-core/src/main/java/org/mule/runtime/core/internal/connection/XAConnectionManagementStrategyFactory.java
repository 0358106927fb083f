// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.sdk.api.connectivity.TransactionalConnection;

/**
 * Registered by a plug-in; wraps the host's strategies so that XA connections join a transaction
 * manager. managePooledForXa is for providers that the host pools itself.
 */
public interface XAConnectionManagementStrategyFactory {

  <C extends TransactionalConnection> ConnectionManagementStrategy<C> manageForXa(ConnectionManagementStrategy<C> mgmtStrategy,
                                                                                  PoolingProfile xaPoolingProfile,
                                                                                  ConnectionProvider<C> connectionProvider);

  <C extends TransactionalConnection> ConnectionManagementStrategy<C> managePooledForXa(ConnectionManagementStrategy<C> poolingStrategy,
                                                                                        ConnectionProvider<C> connectionProvider);
}
