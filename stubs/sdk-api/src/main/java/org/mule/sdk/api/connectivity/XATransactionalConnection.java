// Stand-in for the host runtime's SDK API (not served by any registry): only what this project calls.
package org.mule.sdk.api.connectivity;

import javax.transaction.xa.XAResource;

/**
 * A transactional connection that takes part in XA transactions through its XAResource.
 */
public interface XATransactionalConnection extends TransactionalConnection {

  XAResource getXAResource();
}
