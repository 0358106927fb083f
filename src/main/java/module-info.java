module com.garletia.mule.runtime.bti {
  requires com.garletia.mule.runtime.core.ee;
  requires com.garletia.mule.runtime.ee.extension.model;
  requires transitive org.mule.runtime.api;
  requires org.mule.sdk.api;
  requires org.mule.runtime.core;
  requires org.mule.runtime.dsl.api;
  requires org.mule.runtime.extension.model;
  requires org.mule.runtime.extensions.api;
  requires org.mule.runtime.metadata.model.api;
  requires org.mule.runtime.spring.config;

  requires bitronix.tm;
  requires jakarta.jms.api;
  requires jakarta.messaging;
  requires java.naming;
  requires java.sql;
  requires jakarta.transaction;
  requires java.transaction.xa;

  requires com.google.common;
  requires org.apache.commons.lang3;

  exports com.garletia.mule.runtime.bti.api.extension;
  exports com.garletia.mule.runtime.bti.api.jms;
  exports com.garletia.mule.runtime.bti.api.messaging;
  exports com.garletia.mule.runtime.bti.api.util;
  // Internal packages are exported only to the named modules, such as spring.beans, so those
  // modules can use their public types while the packages stay outside the exported API.
  exports com.garletia.mule.runtime.bti.internal.config to spring.beans;
  exports com.garletia.mule.runtime.bti.internal.connection to spring.beans;
  exports com.garletia.mule.runtime.bti.internal.jdbc to org.mule.runtime.core, org.apache.commons.lang3, spring.beans;
  exports com.garletia.mule.runtime.bti.internal.jms to org.mule.runtime.core, org.apache.commons.lang3, spring.beans;
  exports com.garletia.mule.runtime.bti.internal.messaging to org.mule.runtime.core, org.apache.commons.lang3, spring.beans;
  exports com.garletia.mule.runtime.bti.internal.transaction to spring.beans;
  exports com.garletia.mule.runtime.bti.internal.xa.connection to org.apache.commons.lang3;

  // Opens grant reflective access at run time, which exports alone do not give; the config package
  // is also opened to net.bytebuddy.
  opens com.garletia.mule.runtime.bti.internal.config to net.bytebuddy, spring.core;
  opens com.garletia.mule.runtime.bti.internal.connection to spring.core;
  opens com.garletia.mule.runtime.bti.internal.jdbc to org.mule.runtime.core, spring.core;

  // These providers are found through ServiceLoader, including the configurator that registers the
  // XA strategy factory.
  provides org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider
      with com.garletia.mule.runtime.bti.api.extension.BtiRuntimeExtensionModelProvider;
  provides org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider
      with com.garletia.mule.runtime.bti.internal.config.BitronixBuildingDefinitionProvider;
  provides org.mule.runtime.api.config.custom.ServiceConfigurator
      with com.garletia.mule.runtime.bti.internal.config.BtiServicesConfigurator;
}
