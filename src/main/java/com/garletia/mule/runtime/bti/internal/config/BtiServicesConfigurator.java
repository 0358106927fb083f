/*
 * Registers the BTI factory class with Mule's customization service under the XA connection
 * management strategy service id, so that the runtime builds its XA connection strategies from
 * that factory.
 */
package com.garletia.mule.runtime.bti.internal.config;

import com.garletia.mule.runtime.bti.internal.connection.BtiXAConnectionManagementStrategyFactory;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;

public class BtiServicesConfigurator implements ServiceConfigurator {

  @Override
  public void configure(CustomizationService customizationService) {
    customizationService.registerCustomServiceClass("bti.xa.connection.management.strategy",
                                                    BtiXAConnectionManagementStrategyFactory.class, true);
  }
}
