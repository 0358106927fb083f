// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.config.custom;

/**
 * Takes the services that a {@link ServiceConfigurator} adds to the host.
 */
public interface CustomizationService {

  <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext);
}
