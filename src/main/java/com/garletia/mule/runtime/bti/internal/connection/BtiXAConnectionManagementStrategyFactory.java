/*
 * Factory that the runtime uses to wrap connection management strategies for XA. It chooses
 * between two BTI strategies. One adds XA handling on top of a strategy that already pools. The
 * other pools XA connections itself, sized from a pooling profile. Both receive the injected
 * configuration and alerting support.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import jakarta.inject.Inject;

import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory;
import org.mule.sdk.api.connectivity.TransactionalConnection;

public class BtiXAConnectionManagementStrategyFactory implements XAConnectionManagementStrategyFactory {

  /**
   * Both fields are filled by setter injection and passed on as they are, so they must be set
   * before either manage method is called.
   */
  private MuleConfiguration muleConfiguration;
  private AlertingSupport alertingSupport;

  /**
   * The given strategy keeps doing the pooling; the returned strategy only adds the XA handler
   * wrapping.
   */
  public <C extends TransactionalConnection> ConnectionManagementStrategy<C> managePooledForXa(ConnectionManagementStrategy<C> poolingStrategy,
                                                                                               ConnectionProvider<C> connectionProvider) {
    return new BtiXAConnectionManagementStrategy<C>(poolingStrategy, connectionProvider, muleConfiguration, alertingSupport);
  }

  /**
   * Here the Bitronix producer owns the pool, which is sized from xaPoolingProfile.
   */
  @Override
  public <C extends TransactionalConnection> ConnectionManagementStrategy<C> manageForXa(ConnectionManagementStrategy<C> mgmtStrategy,
                                                                                         final PoolingProfile xaPoolingProfile,
                                                                                         ConnectionProvider<C> connectionProvider) {
    return new BtiXAPooledConnectionManagementStrategy<C>(mgmtStrategy, xaPoolingProfile, connectionProvider, muleConfiguration, alertingSupport);
  }

  @Inject
  public void setMuleConfiguration(MuleConfiguration muleConfiguration) {
    this.muleConfiguration = muleConfiguration;
  }

  @Inject
  public void setAlertingSupport(AlertingSupport alertingSupport) {
    this.alertingSupport = alertingSupport;
  }
}
