// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.exception;

/**
 * Base of the host's checked exceptions.
 */
public abstract class MuleException extends Exception {

  private static final long serialVersionUID = 1L;

  protected MuleException(Throwable cause) {
    super(cause);
  }
}
