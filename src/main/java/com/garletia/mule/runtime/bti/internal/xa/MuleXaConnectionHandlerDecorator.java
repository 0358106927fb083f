package com.garletia.mule.runtime.bti.internal.xa;

import bitronix.tm.resource.common.XAStatefulHolder;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * Implementation of {@link ConnectionHandlerAdapter} that forwards all calls to a delegate and sets the state of the resource
 * holder accordingly. Normally when calling release the pool takes care of setting the state of the resource holder. But in our
 * case we completely replace the pooling mechanism.
 *
 */
public class MuleXaConnectionHandlerDecorator implements ConnectionHandlerAdapter<XATransactionalConnection> {

  private ConnectionHandlerAdapter<XATransactionalConnection> connectionHandlerDelegate;
  private MuleXAConnectionHandlerResourceHolder resourceHolder;

  public MuleXaConnectionHandlerDecorator(ConnectionHandlerAdapter<XATransactionalConnection> connectionHandlerDelegate,
                                          MuleXAConnectionHandlerResourceHolder resourceHolder) {
    this.connectionHandlerDelegate = connectionHandlerDelegate;
    this.resourceHolder = resourceHolder;
  }

  /**
   * getConnection() and getConnectionProvider() pass straight through without changing holder
   * state.
   */
  @Override
  public XATransactionalConnection getConnection() throws ConnectionException {
    return connectionHandlerDelegate.getConnection();
  }

  /**
   * The holder state is set before the delegate is called, so it changes even if the delegate
   * throws.
   */
  @Override
  public void release() {
    resourceHolder.setState(XAStatefulHolder.STATE_IN_POOL);
    connectionHandlerDelegate.release();
  }

  /**
   * invalidate() and close() both move the holder to STATE_CLOSED. In the non-pooled producer, that
   * removes the holder from the holder map.
   */
  @Override
  public void invalidate() {
    resourceHolder.setState(XAStatefulHolder.STATE_CLOSED);
    connectionHandlerDelegate.invalidate();
  }

  @Override
  public ConnectionProvider<XATransactionalConnection> getConnectionProvider() {
    return connectionHandlerDelegate.getConnectionProvider();
  }

  @Override
  public void close() throws MuleException {
    resourceHolder.setState(XAStatefulHolder.STATE_CLOSED);
    connectionHandlerDelegate.close();
  }

}
