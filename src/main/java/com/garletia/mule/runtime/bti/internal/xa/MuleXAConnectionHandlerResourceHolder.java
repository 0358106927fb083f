package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.AbstractXAResourceHolder;
import bitronix.tm.resource.common.ResourceBean;
import bitronix.tm.resource.common.StateChangeListener;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAStatefulHolder;
import bitronix.tm.utils.MonotonicClock;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.transaction.xa.XAResource;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * A {@link bitronix.tm.resource.common.XAResourceHolder} for {@link XATransactionalConnection}s.
 *
 */
class MuleXAConnectionHandlerResourceHolder extends AbstractXAResourceHolder implements StateChangeListener, XAResourceHolder {

  private final ConnectionHandler<XATransactionalConnection> connectionHandler;
  private final XATransactionalConnection connection;
  private final ResourceBean resourceProducerBean;
  private final AtomicReference<Date> lastReleaseDate = new AtomicReference<>();

  /**
   * All three arguments are required, and a null fails at construction with NullPointerException.
   * Callers pass the connection taken from the same handler.
   */
  public MuleXAConnectionHandlerResourceHolder(ConnectionHandler<XATransactionalConnection> connectionHandler,
                                               XATransactionalConnection connection,
                                               ResourceBean resourceProducerBean) {
    this.connectionHandler = Objects.requireNonNull(connectionHandler);
    this.connection = Objects.requireNonNull(connection);
    this.resourceProducerBean = Objects.requireNonNull(resourceProducerBean);
    addStateChangeEventListener(this);
  }

  /**
   * This holder is its own single XA resource holder.
   */
  public List<XAResourceHolder> getXAResourceHolders() {
    return Arrays.asList(this);
  }

  /**
   * Each call marks the holder with STATE_ACCESSIBLE and returns a new decorator. release(),
   * invalidate() and close() on the returned handle then update this holder's state.
   */
  public Object getConnectionHandle() throws Exception {
    setState(STATE_ACCESSIBLE);
    // Return a decorator of the connection handler to update state of the resource holder when releasing/closing. This is
    // needed when calling release() instead of close().
    return new MuleXaConnectionHandlerDecorator((ConnectionHandlerAdapter) connectionHandler, this);
  }

  public XAResource getXAResource() {
    return connection.getXAResource();
  }

  public ResourceBean getResourceBean() {
    return resourceProducerBean;
  }

  public void close() throws Exception {
    setState(STATE_CLOSED);
  }

  public Date getLastReleaseDate() {
    return lastReleaseDate.get();
  }

  /**
   * Only a change to STATE_IN_POOL, the state the decorator's release() sets, records a release
   * time. The time is taken from the BTM monotonic clock.
   */
  public void stateChanged(XAStatefulHolder source, int oldState, int newState) {
    if (newState == STATE_IN_POOL) {
      lastReleaseDate.set(new Date(MonotonicClock.currentTimeMillis()));
    }
  }

  public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {}

}
