package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A implementation of {@link AbstractMuleXAResourceProducer} that does not use connection pool.
 *
 */
public class MuleXAConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXAConnectionHandlerResourceProducer.class);

  private final transient ConnectionManagementStrategy<XATransactionalConnection> recoveryConnectionMgmtStrategy;

  /**
   * Maps each live connection's XAResource to its holder for findXAResourceHolder(). An entry is
   * removed when its holder reaches STATE_CLOSED.
   */
  private transient ConcurrentMap<XAResource, XAResourceHolder> holders = new ConcurrentHashMap<>();
  private volatile boolean failed = false;

  public MuleXAConnectionHandlerResourceProducer(ConnectionManagementStrategy<XATransactionalConnection> recoveryConnectionMgmtStrategy) {
    this.recoveryConnectionMgmtStrategy = recoveryConnectionMgmtStrategy;
  }

  /**
   * The flag is volatile and its accessors are synchronized, so a change is seen by all threads.
   */
  public synchronized void setFailed(boolean failed) {
    this.failed = failed;
  }

  public synchronized boolean isFailed() {
    return failed;
  }

  /**
   * Each call wraps the handler's connection in a new holder that is already in STATE_ACCESSIBLE.
   * The holder is registered by its XAResource, and the method returns a decorator so that release
   * or close updates the holder's state.
   */
  public ConnectionHandler<XATransactionalConnection> getConnectionHandler(ConnectionHandlerAdapter<XATransactionalConnection> connectionHandler)
      throws ConnectionException {
    XATransactionalConnection xaTxConnection = connectionHandler.getConnection();
    MuleXAConnectionHandlerResourceHolder muleXAConnectionHandlerResourceHolder =
        new MuleXAConnectionHandlerResourceHolder(connectionHandler, xaTxConnection, this);
    muleXAConnectionHandlerResourceHolder.setState(XAStatefulHolder.STATE_ACCESSIBLE);
    // Drops the map entry once the holder reaches STATE_CLOSED through the decorator's close() or
    // invalidate(). This keeps the map limited to live connections.
    muleXAConnectionHandlerResourceHolder.addStateChangeEventListener(new StateChangeListener() {

      public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
        if (newState == XAStatefulHolder.STATE_CLOSED) {
          holders.remove(((MuleXAConnectionHandlerResourceHolder) source).getXAResource());
        }
      }

      public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {}
    });
    // Keyed by XAResource, so a second holder for the same XAResource replaces the first.
    holders.put(xaTxConnection.getXAResource(), muleXAConnectionHandlerResourceHolder);
    return new MuleXaConnectionHandlerDecorator(connectionHandler, muleXAConnectionHandlerResourceHolder);
  }

  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean)
      throws Exception {
    // This method is called to create a connection being pooled via the BTM pooling shenanigans
    // However, we are using a different pooling mechanism so this should not happen.
    LOGGER.warn("Attempted to create a pooled connection with BTM for '" + getUniqueName() + "'...", new Exception());
    // Always returns null. This producer never lets BTM pool connections.
    return null;
  }

  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    return holders.get(xaResource);
  }

  @Override
  protected ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException {
    return recoveryConnectionMgmtStrategy.getConnectionHandler();
  }
}
