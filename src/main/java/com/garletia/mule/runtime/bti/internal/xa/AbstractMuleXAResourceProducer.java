package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.internal.XAResourceHolderState;
import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceConfigurationException;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.RecoveryXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.XAResourceProducer;

import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract {@link XAResourceProducer} that handles basic tasks for both pooled and non-pooled scenarios.
 *
 */
public abstract class AbstractMuleXAResourceProducer extends ResourceBean implements XAResourceProducer {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMuleXAResourceProducer.class);

  /**
   * Not serialized. setAlertingSupport must be called before a failed startRecovery reaches the
   * alert call.
   */
  private transient AlertingSupport alertingSupport;

  // Holds the connection handler used while a recovery is in progress; null when no recovery is running.
  private transient AtomicReference<ConnectionHandler<? extends XATransactionalConnection>> recoveryConnectionHandler =
      new AtomicReference<>();

  /**
   * Registers this producer with the BTM resource registrar. A RecoveryException from registration
   * is rethrown as a ResourceConfigurationException that carries the unique name.
   */
  public void init() {
    try {
      ResourceRegistrar.register(this);
    } catch (RecoveryException ex) {
      throw new ResourceConfigurationException("cannot init MuleXAConnectionHandlerResourceProducer for '" + getUniqueName() + "'",
                                               ex);
    }
  }

  @Override
  public void close() {
    ResourceRegistrar.unregister(this);
  }

  /**
   * Only one recovery may run per producer. A second call before endRecovery() fails and leaves
   * the running recovery in place.
   */
  public XAResourceHolderState startRecovery() throws RecoveryException {
    if (recoveryConnectionHandler.get() != null) {
      throw new RecoveryException("recovery already in progress for '" + getUniqueName() + "'");
    }
    try {
      // The handler is stored before it is wrapped, so the catch block can release and clear it, and
      // endRecovery() can release it.
      recoveryConnectionHandler.set(getRecoveryConnectionHandler());

      // Wrap the recovery connection in a resource holder usable for recovery.
      RecoveryXAResourceHolder recoveryXAResourceHolder =
          new RecoveryXAResourceHolder(new MuleXAConnectionHandlerResourceHolder((ConnectionHandlerAdapter) recoveryConnectionHandler
              .get(),
                                                                                 recoveryConnectionHandler
                                                                                     .get().getConnection(), this));

      return new XAResourceHolderState(recoveryXAResourceHolder, this);
    } catch (Exception e) {
      // Any failure, including a failed cast or getConnection(), raises the alert. A handler already
      // taken is released, and the reference cleared so that a later startRecovery() is not
      // rejected as already in progress.
      alertingSupport.triggerAlert("XA_RECOVERY_START_ERROR", getUniqueName());
      ConnectionHandler<? extends XATransactionalConnection> handler = recoveryConnectionHandler.getAndSet(null);
      if (handler != null) {
        handler.release();
      }
      throw new RecoveryException("error starting recovery for '" + getUniqueName() + "'", e);
    }
  }

  /**
   * Does nothing when no recovery is running, so repeated calls are harmless.
   */
  public void endRecovery() throws RecoveryException {
    if (recoveryConnectionHandler.get() != null) {
      try {
        LOGGER.debug("recovery connection handle is being closed for '{}': {}", getUniqueName(), recoveryConnectionHandler.get());
        recoveryConnectionHandler.get().release();
      } catch (Exception e) {
        throw new RecoveryException("error ending recovery for '" + getUniqueName() + "'", e);
      } finally {
        // Cleared even when release() throws, so a failed end never blocks the next
        // startRecovery().
        recoveryConnectionHandler.set(null);
      }
    }
  }

  protected abstract ConnectionHandler<XATransactionalConnection> getRecoveryConnectionHandler() throws ConnectionException;


  public void setAlertingSupport(AlertingSupport alertingSupport) {
    this.alertingSupport = alertingSupport;
  }

  /**
   * JNDI lookup is not supported. This always throws.
   */
  public Reference getReference() throws NamingException {
    throw new UnsupportedOperationException("JNDI not supported.");
  }

}
