// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.config.custom;

/**
 * Found through ServiceLoader; registers its services when the host starts.
 */
public interface ServiceConfigurator {

  void configure(CustomizationService customizationService);
}
