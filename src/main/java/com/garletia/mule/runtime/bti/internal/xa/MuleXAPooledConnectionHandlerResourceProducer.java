/*
 * Supplies XA resources to BTM through an XAPool that this producer builds in init() and holds
 * until close(). The pool calls createPooledConnection to make each holder, turning a supplier's
 * connection handler into a MuleXAConnectionHandlerResourceHolder. getConnectionHandler(),
 * setFailed(), isFailed() and findXAResourceHolder() forward to that pool, so init() must have
 * built it before they are called. Recovery takes its connection through getConnectionHandler(),
 * so it draws from the same pool as normal use.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAPool;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;

import com.garletia.mule.runtime.bti.internal.xa.connection.MuleXaPooledConnectionSupplier;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A implementation of {@link AbstractMuleXAResourceProducer} that uses the BTM connection pool mechanism.
 *
 */
public class MuleXAPooledConnectionHandlerResourceProducer extends AbstractMuleXAResourceProducer {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleXAPooledConnectionHandlerResourceProducer.class);

  /**
   * Null before init(), after close() and after a failed init().
   */
  private transient volatile XAPool pool;
  /**
   * Defaults to an empty array and is read only when buildXAPool() creates the pool, so
   * setConstructorArgs() must come before init() to have any effect.
   */
  private transient Object[] constructorArgs = new Object[0];

  @Override
  public synchronized void init() {
    try {
      buildXAPool();
      super.init();
    } catch (Exception ex) {
      // On any failure, a pool that was already built is closed and cleared, so a later init()
      // builds a fresh one instead of returning early in buildXAPool().
      if (pool != null) {
        pool.close();
        pool = null;
      }

      // A ResourceConfigurationException, such as the one super.init() throws when registration
      // fails, is rethrown as it is; any other exception is wrapped in one.
      if (ex instanceof ResourceConfigurationException) {
        throw (ResourceConfigurationException) ex;
      } else {
        throw new ResourceConfigurationException("cannot init MuleXAPooledConnectionHandlerResourceProducer for '"
            + getUniqueName() + "'", ex);
      }
    }

  }

  @Override
  public synchronized void close() {
    // With no pool, this returns without unregistering, so a second close() or a close() before
    // init() does nothing.
    if (pool == null) {
      return;
    }

    LOGGER.debug("closing {}", pool);
    pool.close();
    pool = null;

    super.close();

  }

  private void buildXAPool() throws Exception {
    // An existing pool is kept, so repeated init() calls build it only once.
    if (pool != null) {
      return;
    }

    LOGGER.debug("building JMS XA pool for {} with {} connection(s)", getUniqueName(), getMinPoolSize());

    // Build the pool with this class's classloader as the context classloader.

    final ClassLoader tccl = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(MuleXAPooledConnectionHandlerResourceProducer.class.getClassLoader());
      pool = new XAPool(this, this, constructorArgs);
    } finally {
      // Restored in finally, so the caller's context classloader comes back even when XAPool
      // construction throws.
      Thread.currentThread().setContextClassLoader(tccl);
    }
  }

  public void setConstructorArgs(Object... constructorArgs) {
    this.constructorArgs = constructorArgs;
  }

  public void setFailed(boolean failed) {
    pool.setFailed(failed);
  }

  public boolean isFailed() {
    return pool.isFailed();
  }

  public ConnectionHandler<XATransactionalConnection> getConnectionHandler() throws ConnectionException {
    // Any exception from the pool is wrapped in ConnectionException, the type this method
    // declares.
    try {
      return (ConnectionHandler<XATransactionalConnection>) pool.getConnectionHandle();
    } catch (Exception e) {
      throw new ConnectionException(e);
    }
  }

  public XAStatefulHolder createPooledConnection(Object xaFactory, ResourceBean bean)
      throws Exception {
    LOGGER.debug("creating new XA connection...");

    // The factory object is cast without a check, so anything other than a
    // MuleXaPooledConnectionSupplier ends in a ClassCastException that reaches the caller.
    MuleXaPooledConnectionSupplier<XATransactionalConnection> connSupplier =
        (MuleXaPooledConnectionSupplier<XATransactionalConnection>) xaFactory;
    ConnectionHandler<XATransactionalConnection> connectionHandler = connSupplier.getConnection();
    XATransactionalConnection connection = connectionHandler.getConnection();

    LOGGER.debug("created new XA connection: {}", connection);
    // Each call yields a new holder that wraps the supplier's handler and its connection, with
    // this producer as its resource bean.
    return new MuleXAConnectionHandlerResourceHolder(connectionHandler, connection, this);
  }

  public XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    return pool.findXAResourceHolder(xaResource);
  }

  @Override
  protected ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException {
    // Recovery connections come from the same pool as normal ones.
    return getConnectionHandler();
  }
}
