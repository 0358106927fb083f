/*
 * Checks recovery on both XA strategies. Registering a producer runs recovery, which rolls back
 * the in-doubt Xid the delegate reports and releases the connection it used. A producer also
 * refuses a second startRecovery() before endRecovery(), and alerts when its connection cannot be
 * opened.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bitronix.tm.recovery.RecoveryException;
import bitronix.tm.resource.ResourceRegistrar;
import bitronix.tm.resource.common.XAResourceProducer;
import bitronix.tm.utils.UidGenerator;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;

class RecoveryTest {

  @Test
  void producersRollBackInDoubtXidsWhenRegisteredAndReleaseTheirConnection() throws Exception {
    TestStrategy pooledDelegate = new TestStrategy(true);
    // recover() reports this Xid when a scan starts, and rollback() removes it.
    pooledDelegate.inDoubt.add(UidGenerator.generateXid(UidGenerator.generateUid()));
    ConnectionManagementStrategy<TransactionalConnection> pooled = TestStrategy.factory()
        .manageForXa(pooledDelegate, new PoolingProfile(1, 1, 0), new ConnectionProviderWrapper<>(null, "pooledRecovery"));
    // Taking a handler registers the producer, and registering runs recovery.
    pooled.getConnectionHandler();
    TestStrategy plainDelegate = new TestStrategy(true);
    plainDelegate.inDoubt.add(UidGenerator.generateXid(UidGenerator.generateUid()));
    ConnectionManagementStrategy<TransactionalConnection> plain =
        TestStrategy.factory().managePooledForXa(plainDelegate, new ConnectionProviderWrapper<>(null, "plainRecovery"));
    plain.getConnectionHandler();

    assertEquals(List.of("open", "rollback", "release"), pooledDelegate.events);
    // Unlike the pooled case, these events show a second open before the recovery rollback.
    assertEquals(List.of("open", "open", "rollback", "release"), plainDelegate.events);
    // Empty lists mean each Xid was rolled back.
    assertTrue(pooledDelegate.inDoubt.isEmpty() && plainDelegate.inDoubt.isEmpty());
    pooled.close();
    plain.close();
  }

  @Test
  void startRecoveryRejectsASecondStartAndAlertsOnFailure() throws Exception {
    TestStrategy delegate = new TestStrategy(true);
    ConnectionManagementStrategy<TransactionalConnection> strategy =
        TestStrategy.factory().managePooledForXa(delegate, new ConnectionProviderWrapper<>(null, "failingRecovery"));
    strategy.getConnectionHandler();
    XAResourceProducer producer = ResourceRegistrar.get("srv-app-failingRecovery");

    producer.startRecovery();
    // A second start before endRecovery() is refused.
    assertThrows(RecoveryException.class, producer::startRecovery);
    producer.endRecovery();

    delegate.failing = true;
    delegate.events.clear();
    // With failing set, opening the connection throws. The producer still releases the handler and
    // raises XA_RECOVERY_START_ERROR with its unique name as data.
    assertThrows(RecoveryException.class, producer::startRecovery);
    assertEquals(List.of("release"), delegate.events);
    assertTrue(TestStrategy.ALERTS.contains("XA_RECOVERY_START_ERROR srv-app-failingRecovery"));
    delegate.failing = false;
    // Once the delegate works again, recovery starts normally.
    producer.startRecovery();
    producer.endRecovery();
    strategy.close();
  }
}
