// Stand-in for the host runtime's SDK API (not served by any registry): only what this project calls.
package org.mule.sdk.api.connectivity;

/**
 * A connection that can take part in a transaction.
 */
public interface TransactionalConnection {
}
