/*
 * Exercises the strategy from managePooledForXa over TestStrategy delegates. An XA delegate's
 * handlers come back wrapped, and each keeps a resource holder in the registered producer until it
 * is closed or invalidated. A non-XA delegate's handler is returned as is, and no producer is
 * made.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.XAResourceHolder;
import bitronix.tm.resource.common.XAResourceProducer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;

class BtiXAConnectionManagementStrategyTest {

  @Test
  void eachXaHandlerIsWrappedAndFoundWhileOpen() throws Exception {
    TestStrategy delegate = new TestStrategy(true);
    // Without an owner config name, the producer is named after the provider's toString().
    ConnectionProviderWrapper<TransactionalConnection> provider = new ConnectionProviderWrapper<>(null, null);
    ConnectionManagementStrategy<TransactionalConnection> strategy = TestStrategy.factory().managePooledForXa(delegate, provider);
    // This is a wrapper around the delegate's handler, not the delegate's own.
    ConnectionHandler<TransactionalConnection> released = strategy.getConnectionHandler();
    assertNotSame(delegate.last, released);
    ConnectionHandler<TransactionalConnection> invalidated = strategy.getConnectionHandler();
    // srv is the server id set in TestStrategy and app the id its factory injects; the rest is the
    // provider's toString().
    XAResourceProducer producer = ResourceRegistrar.get("srv-app-" + provider);

    // TestStrategy connections are their own XAResource, so the holder is looked up by the
    // handler's connection.
    XAResourceHolder holder = producer.findXAResourceHolder(TestStrategy.xaResource(released));
    released.release();
    // release() puts the holder back in the pool state and stamps its release time.
    assertEquals(XAResourceHolder.STATE_IN_POOL, holder.getState());
    assertNotNull(holder.getLastReleaseDate());
    ((ConnectionHandlerAdapter<TransactionalConnection>) released).close();
    // Closing the wrapper takes its holder out of the producer.
    assertNull(producer.findXAResourceHolder(TestStrategy.xaResource(released)));

    assertNotNull(producer.findXAResourceHolder(TestStrategy.xaResource(invalidated)));
    invalidated.invalidate();
    assertNull(producer.findXAResourceHolder(TestStrategy.xaResource(invalidated)));

    // Closing the strategy unregisters the producer.
    strategy.close();
    assertNull(ResourceRegistrar.get("srv-app-" + provider));
  }

  @Test
  void nonXaHandlersComeBackUnchangedAndMakeNoProducer() throws Exception {
    TestStrategy delegate = new TestStrategy(false);
    ConnectionManagementStrategy<TransactionalConnection> strategy =
        TestStrategy.factory().managePooledForXa(delegate, new ConnectionProviderWrapper<>(null, "nonXaDb"));
    ConnectionHandler<TransactionalConnection> handler = strategy.getConnectionHandler();
    // The delegate's handler, whose connection was opened once to check for XA, is the one handed
    // out. The events show no other open, and closing the strategy reaches the delegate.
    assertSame(delegate.last, handler);
    strategy.close();
    assertNull(ResourceRegistrar.get("srv-app-nonXaDb"));
    assertEquals(List.of("open", "close strategy"), delegate.events);
  }
}
