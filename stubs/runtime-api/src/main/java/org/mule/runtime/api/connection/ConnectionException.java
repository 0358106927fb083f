// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;

/**
 * A connection could not be had or used.
 */
public class ConnectionException extends MuleException {

  private static final long serialVersionUID = 1L;

  public ConnectionException(Throwable cause) {
    super(cause);
  }
}
