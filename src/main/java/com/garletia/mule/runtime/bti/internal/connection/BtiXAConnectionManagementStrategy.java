/*
 * Connection strategy that sits on a delegate strategy and turns each XA-capable connection into a
 * handler managed by a Bitronix resource producer; other connections pass through untouched. Every
 * getConnectionHandler call first takes a handler from the delegate and inspects its connection. A
 * single producer is built on the first XA connection and shared after that. On shutdown the
 * producer is closed before the delegate.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import bitronix.tm.resource.common.XAResourceProducer;

import com.garletia.mule.runtime.bti.internal.xa.MuleXAConnectionHandlerResourceProducer;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BtiXAConnectionManagementStrategy<C extends TransactionalConnection>
    extends AbstractBtiXAConnectionManagementStrategy<C> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BtiXAConnectionManagementStrategy.class);

  /**
   * The producer is built and initialized on the first get, so a strategy that only ever sees
   * non-XA connections never creates one. The raw cast lets the typed delegate be handed to the
   * producer.
   */
  private final LazyValue<MuleXAConnectionHandlerResourceProducer> muleXAConnectionHandlerResourceProducer =
      new LazyValue<>(() -> {
        MuleXAConnectionHandlerResourceProducer producer =
            new MuleXAConnectionHandlerResourceProducer((ConnectionManagementStrategy) getDelegateManagementStrategy());
        configureResourceProducer(producer);
        return producer;
      });

  BtiXAConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                    ConnectionProvider<C> connectionProvider,
                                    MuleConfiguration muleConfiguration,
                                    AlertingSupport alertingSupport) {
    super(delegateManagementStrategy, connectionProvider, muleConfiguration, alertingSupport);
  }

  @Override
  public ConnectionHandler<C> getConnectionHandler() throws ConnectionException {
    // The delegate is asked on every call, so any pooling is whatever the delegate does. The XA
    // check is repeated for each connection rather than remembered.
    ConnectionHandler<C> connectionHandler = getDelegateManagementStrategy().getConnectionHandler();
    C connection = connectionHandler.getConnection();
    if (connection instanceof XATransactionalConnection) {
      ConnectionHandler<XATransactionalConnection> connectionHandlerAdapter =
          muleXAConnectionHandlerResourceProducer.get().getConnectionHandler((ConnectionHandlerAdapter) connectionHandler);
      LOGGER.debug("Connection from '{}' IS XA ({}); handler: '{}'",
                   getUniqueName(), connection, connectionHandlerAdapter);
      // The double cast through the raw type is needed because the adapter is typed on
      // XATransactionalConnection while the caller expects C.
      return (ConnectionHandler<C>) (ConnectionHandler) connectionHandlerAdapter;
    } else {
      LOGGER.debug("Connection from '{}' is not XA ({})",
                   getUniqueName(), connection);
      return connectionHandler;
    }
  }

  @Override
  public void close() throws MuleException {
    // Closes the producer only if it was ever computed, then lets the base class close the
    // delegate.
    muleXAConnectionHandlerResourceProducer.ifComputed(XAResourceProducer::close);
    super.close();
  }
}
