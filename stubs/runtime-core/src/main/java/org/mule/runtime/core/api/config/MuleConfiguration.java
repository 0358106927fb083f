// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
package org.mule.runtime.core.api.config;

/**
 * The configuration of one deployed application.
 */
public interface MuleConfiguration {

  String getId();
}
