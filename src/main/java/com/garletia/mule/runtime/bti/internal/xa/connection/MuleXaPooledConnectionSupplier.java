package com.garletia.mule.runtime.bti.internal.xa.connection;

import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;

/**
 * The factory that the Bitronix pool builds, by name and constructor arguments, for the pooled
 * producer. The first handler, already taken to see whether the provider is XA, is handed out
 * once; every later call takes a new handler from the strategy.
 */
public class MuleXaPooledConnectionSupplier<T> {

  private final AtomicReference<ConnectionHandler<T>> firstHandler;
  private final ConnectionManagementStrategy<T> strategy;

  public MuleXaPooledConnectionSupplier(AtomicReference<ConnectionHandler<T>> firstHandler,
                                        ConnectionManagementStrategy<T> strategy) {
    this.firstHandler = firstHandler;
    this.strategy = strategy;
  }

  public ConnectionHandler<T> getConnection() throws ConnectionException {
    ConnectionHandler<T> handler = firstHandler.getAndSet(null);
    return handler != null ? handler : strategy.getConnectionHandler();
  }
}
