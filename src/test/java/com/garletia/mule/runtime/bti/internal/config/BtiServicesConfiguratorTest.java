/*
 * Checks that the configurator registers exactly one class, the XA strategy factory, under
 * bti.xa.connection.management.strategy with the base-context flag set.
 */
package com.garletia.mule.runtime.bti.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;
import com.garletia.mule.runtime.bti.internal.connection.TestStrategy;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BtiServicesConfiguratorTest {

  @Test
  void registersTheFactoryUnderItsKeyInTheBaseContext() throws Exception {
    // factory() runs the configurator into the static REGISTERED map, keyed by service id and
    // flag.
    TestStrategy.factory();
    assertEquals(Map.of("bti.xa.connection.management.strategy true", BtiXAConnectionManagementStrategyFactory.class),
                 TestStrategy.REGISTERED);
  }
}
