/*
 * Connection strategy that decides from the first connection the delegate hands out whether this
 * provider is XA, and then keeps that choice. For XA it builds a pooled Bitronix resource producer
 * that serves every later handler. Otherwise it marks the provider as non-XA and forwards each
 * request to the delegate. The two atomic fields hold that choice and are written only while the
 * lock on xaPooledResourceProducer is held.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import com.garletia.mule.runtime.bti.internal.xa.MuleXAPooledConnectionHandlerResourceProducer;
import com.garletia.mule.runtime.bti.internal.xa.connection.MuleXaPooledConnectionSupplier;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BtiXAPooledConnectionManagementStrategy<C extends TransactionalConnection>
    extends AbstractBtiXAConnectionManagementStrategy<C> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BtiXAPooledConnectionManagementStrategy.class);

  private final PoolingProfile xaPoolingProfile;

  /**
   * Once this is true it is never reset, so a provider whose first connection is not XA is treated
   * as non-XA for the life of this strategy.
   */
  private final AtomicBoolean nonXA = new AtomicBoolean(false);
  private final AtomicReference<MuleXAPooledConnectionHandlerResourceProducer> xaPooledResourceProducer = new AtomicReference<>();

  BtiXAPooledConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                          PoolingProfile xaPoolingProfile,
                                          ConnectionProvider<C> connectionProvider,
                                          MuleConfiguration muleConfiguration,
                                          AlertingSupport alertingSupport) {
    super(delegateManagementStrategy, connectionProvider, muleConfiguration, alertingSupport);
    this.xaPoolingProfile = xaPoolingProfile;
  }

  @Override
  public ConnectionHandler<C> getConnectionHandler() throws ConnectionException {
    // Lock-free path taken once the non-XA decision has been made.
    if (nonXA.get()) {
      return getDelegateManagementStrategy().getConnectionHandler();
    }

    // Lock-free path for the XA case; a non-null value here is always a producer that init has
    // already run on.
    MuleXAPooledConnectionHandlerResourceProducer producer = xaPooledResourceProducer.get();
    if (producer != null) {
      return (ConnectionHandler<C>) (ConnectionHandler) producer.getConnectionHandler();
    } else {
      // Rechecks under the lock so that, when several threads arrive first at once, only one of
      // them builds the producer and the others find it set.
      synchronized (xaPooledResourceProducer) {
        producer = xaPooledResourceProducer.get();
        if (producer != null) {
          return (ConnectionHandler<C>) (ConnectionHandler) producer.getConnectionHandler();
        }

        // this will be done only once for the first connection that arrives
        ConnectionHandler<C> connectionHandler = getDelegateManagementStrategy().getConnectionHandler();
        C connection = connectionHandler.getConnection();
        if (connection instanceof XATransactionalConnection) {
          producer = new MuleXAPooledConnectionHandlerResourceProducer();
          // The pool settings come from the profile: the minimum from maxIdle, the maximum from
          // maxActive, and the idle time in seconds from minEvictionMillis. So 1800000 ms gives
          // 1800, and any value under 1000 ms gives 0 through integer division.
          producer.setMinPoolSize(xaPoolingProfile.getMaxIdle());
          producer.setMaxPoolSize(xaPoolingProfile.getMaxActive());
          producer.setMaxIdleTime(xaPoolingProfile.getMinEvictionMillis() / 1000);
          producer.setClassName(MuleXaPooledConnectionSupplier.class.getName());
          // The probed handler, wrapped in an AtomicReference, is handed over with the delegate as
          // constructor arguments for the supplier class named above.
          producer.setConstructorArgs(new AtomicReference<>(connectionHandler), getDelegateManagementStrategy());

          configureResourceProducer(producer);

          // Published only after configureResourceProducer has run init, so the lock-free path
          // never sees a half-configured producer.
          xaPooledResourceProducer.set(producer);

          ConnectionHandler<XATransactionalConnection> connectionHandlerAdapter = producer.getConnectionHandler();
          LOGGER.debug("Connection from '{}' IS XA ({}); handler: '{}'",
                       getUniqueName(), connection, connectionHandlerAdapter);
          return (ConnectionHandler<C>) (ConnectionHandler) connectionHandlerAdapter;

        } else {
          // Set before the lock is released. Threads already waiting on the lock still probe the
          // delegate once more themselves, while later calls take the lock-free path.
          nonXA.set(true);
          LOGGER.debug("Connection from '{}' is not XA ({})",
                       getUniqueName(), connection);
          return connectionHandler;
        }
      }
    }
  }

  @Override
  public void close() throws MuleException {
    // Closes the producer only if one was built, before the base class closes the delegate.
    MuleXAPooledConnectionHandlerResourceProducer producer = xaPooledResourceProducer.get();
    if (producer != null) {
      producer.close();
    }
    super.close();
  }
}
