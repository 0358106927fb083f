/*
 * Exercises the strategy from manageForXa. Pooled handlers carry XA resources that join
 * transactions, released connections are reused without a new delegate handler, and closing
 * unregisters the producer. With a non-XA first connection, the delegate supplies every handler.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.ResourceBean;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;

class BtiXAPooledConnectionManagementStrategyTest {

  @Test
  void xaHandlersComeFromOnePoolAndJoinTransactions() throws Exception {
    TestStrategy delegate = new TestStrategy(true);
    ConnectionManagementStrategy<TransactionalConnection> strategy = TestStrategy.factory()
        .manageForXa(delegate, new PoolingProfile(2, 1, 60000), new ConnectionProviderWrapper<>(null, "pooledDb"));
    ConnectionHandler<TransactionalConnection> first = strategy.getConnectionHandler();
    ConnectionHandler<TransactionalConnection> second = strategy.getConnectionHandler();
    // The third PoolingProfile argument, 60000, shows up as a max idle time of 60 on the producer.
    assertEquals(60, ((ResourceBean) ResourceRegistrar.get("srv-app-pooledDb")).getMaxIdleTime());

    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    // Clearing drops the open events of both handlers, leaving only XA calls.
    delegate.events.clear();
    tm.begin();
    tm.getTransaction().enlistResource(TestStrategy.xaResource(first));
    tm.getTransaction().enlistResource(TestStrategy.xaResource(second));
    tm.commit();
    // isSameRM compares identity, so two connections make two branches: each is prepared, then
    // each is committed.
    assertEquals(List.of("prepare", "prepare", "commit", "commit"), delegate.events);

    delegate.events.clear();
    tm.begin();
    tm.getTransaction().enlistResource(TestStrategy.xaResource(first));
    tm.rollback();
    assertEquals(List.of("rollback"), delegate.events);

    TransactionalConnection connection = first.getConnection();
    first.release();
    ConnectionHandler<TransactionalConnection> lastDelegateHandler = delegate.last;
    // After release, the pool hands out the same connection again without asking the delegate for
    // a new handler, since last is unchanged.
    assertSame(connection, strategy.getConnectionHandler().getConnection());
    assertSame(lastDelegateHandler, delegate.last);
    // Releasing the pooled handler reaches the delegate's release, and no new open happens.
    assertEquals(List.of("rollback", "release"), delegate.events);

    strategy.close();
    assertNull(ResourceRegistrar.get("srv-app-pooledDb"));
    // Closing adds only the delegate strategy's close, with no handler close.
    assertEquals(List.of("rollback", "release", "close strategy"), delegate.events);
  }

  @Test
  void nonXaFirstConnectionLeavesEveryHandlerToTheDelegate() throws Exception {
    TestStrategy delegate = new TestStrategy(false);
    ConnectionManagementStrategy<TransactionalConnection> strategy =
        TestStrategy.factory().manageForXa(delegate, new PoolingProfile(2, 1, 0), new ConnectionProviderWrapper<>(null, null));
    for (int i = 0; i < 2; i++) {
      ConnectionHandler<TransactionalConnection> handler = strategy.getConnectionHandler();
      assertSame(delegate.last, handler);
    }
    // Only the first call opened a connection to check for XA; the second handler's connection was
    // never asked for.
    assertEquals(List.of("open"), delegate.events);
    strategy.close();
  }
}
