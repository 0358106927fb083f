// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.alert;

/**
 * Raises a named alert with the data that goes with it.
 */
public interface AlertingSupport {

  void triggerAlert(String alertName, Object alertData);
}
