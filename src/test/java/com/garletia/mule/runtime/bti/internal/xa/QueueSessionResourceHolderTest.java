/*
 * Checks that a QueueSessionResourceHolder around a bare XAResource, enlisted by hand in a
 * Bitronix transaction, is committed with it; as the only resource it gets a one-phase commit.
 */
package com.garletia.mule.runtime.bti.internal.xa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.common.TransactionContextHelper;
import bitronix.tm.resource.common.XAResourceHolder;

import com.garletia.mule.runtime.bti.internal.connection.TestStrategy;

import java.util.List;

import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.Test;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;

class QueueSessionResourceHolderTest {

  @Test
  void bareXaResourceIsCommittedWithTheTransaction() throws Exception {
    TestStrategy resourceManager = new TestStrategy(true);
    XAResource xaResource = resourceManager.new Connection();
    // An array, so the anonymous producer can see the holder, which can only be made once the
    // producer exists.
    QueueSessionResourceHolder[] holder = new QueueSessionResourceHolder[1];
    // A producer that knows the holder, as the one that makes queue sessions does.
    MuleXAConnectionHandlerResourceProducer producer = new MuleXAConnectionHandlerResourceProducer((ConnectionManagementStrategy) resourceManager) {

      @Override
      public XAResourceHolder findXAResourceHolder(XAResource resource) {
        // Only this one resource maps to the holder; any other gets null.
        return resource == xaResource ? holder[0] : null;
      }
    };
    // The unique name is set before init().
    producer.setUniqueName("queue");
    producer.init();
    holder[0] = new QueueSessionResourceHolder(xaResource, producer);

    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    resourceManager.events.clear();
    tm.begin();
    TransactionContextHelper.enlistInCurrentTransaction(holder[0]);
    tm.commit();
    // With a single resource there is no prepare: the commit goes straight to one phase.
    assertEquals(List.of("commit one phase"), resourceManager.events);
    producer.close();
  }
}
