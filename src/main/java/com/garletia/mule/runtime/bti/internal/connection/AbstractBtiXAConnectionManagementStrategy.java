/*
 * Shared base for the BTI XA connection management strategies. It keeps the wrapped delegate
 * strategy, derives one unique resource name per connection provider, and prepares XA resource
 * producers under that name. Subclasses build a producer and pass it to configureResourceProducer
 * before its first use. On shutdown they close their own producer before calling close here, which
 * only closes the delegate.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import com.garletia.mule.runtime.bti.api.util.BitronixConfigurationUtil;
import com.garletia.mule.runtime.bti.internal.xa.AbstractMuleXAResourceProducer;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.sdk.api.connectivity.TransactionalConnection;

abstract class AbstractBtiXAConnectionManagementStrategy<C extends TransactionalConnection>
    extends ConnectionManagementStrategy<C> {

  private final ConnectionManagementStrategy<C> delegateManagementStrategy;
  private final String uniqueName;
  private final AlertingSupport alertingSupport;

  protected AbstractBtiXAConnectionManagementStrategy(ConnectionManagementStrategy<C> delegateManagementStrategy,
                                                      ConnectionProvider<C> connectionProvider,
                                                      MuleConfiguration muleConfiguration,
                                                      AlertingSupport alertingSupport) {
    super(connectionProvider);
    this.delegateManagementStrategy = delegateManagementStrategy;
    this.uniqueName = resolveUniqueName(connectionProvider, muleConfiguration);
    this.alertingSupport = alertingSupport;
  }

  /**
   * Joins the server id, the application's configuration id and the owning config name with
   * dashes, so an app id app1 with owner dbConfig gives a name ending in -app1-dbConfig. The
   * provider's toString is used instead when the provider is not a wrapper or the wrapper has no
   * owner name.
   */
  private String resolveUniqueName(ConnectionProvider<C> connectionProvider, MuleConfiguration muleConfiguration) {
    String ownerConfigName = connectionProvider.toString();
    if (connectionProvider instanceof ConnectionProviderWrapper) {
      final ConnectionProviderWrapper<C> cpWrapper = (ConnectionProviderWrapper<C>) connectionProvider;
      ownerConfigName = cpWrapper.getOwnerConfigName().orElse(ownerConfigName);
    }
    return BitronixConfigurationUtil.createUniqueIdForServer() + "-" + muleConfiguration.getId() + "-" + ownerConfigName;
  }

  protected void configureResourceProducer(AbstractMuleXAResourceProducer resourceProducer) {
    resourceProducer.setAutomaticEnlistingEnabled(false); // We do explicit enlisting
    resourceProducer.setAllowLocalTransactions(true);
    resourceProducer.setUniqueName(uniqueName);
    resourceProducer.setAlertingSupport(alertingSupport);
    // Runs after all the setters, so the producer starts with the name, the alerting support and
    // the enlisting flags already in place.
    resourceProducer.init();
  }

  @Override
  public void close() throws MuleException {
    getDelegateManagementStrategy().close();
  }

  protected final ConnectionManagementStrategy<C> getDelegateManagementStrategy() {
    return delegateManagementStrategy;
  }

  protected final String getUniqueName() {
    return uniqueName;
  }
}
