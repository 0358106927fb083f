/**
 * Declares the BTI module, which depends on the Mule APIs, Bitronix, Jakarta messaging and
 * transactions, naming and JDBC, and passes readability of the Mule runtime API on to its own
 * readers.
 */
module com.garletia.mule.runtime.bti {
  requires transitive org.mule.runtime.api;
  requires org.mule.sdk.api;
  requires org.mule.runtime.core;

  requires bitronix.tm;
  requires jakarta.messaging;
  requires java.naming;
  requires java.sql;
  requires jakarta.transaction;
  requires java.transaction.xa;

  requires com.google.common;
  requires org.apache.commons.lang3;

  exports com.garletia.mule.runtime.bti.api.util;
  // The internal packages are exported only to the named modules and opened for reflection only to
  // the listed frameworks, so other modules cannot reach them.
  exports com.garletia.mule.runtime.bti.internal.config to spring.beans;
  exports com.garletia.mule.runtime.bti.internal.connection to spring.beans;
  exports com.garletia.mule.runtime.bti.internal.xa.connection to org.apache.commons.lang3;

  opens com.garletia.mule.runtime.bti.internal.config to net.bytebuddy, spring.core;
  opens com.garletia.mule.runtime.bti.internal.connection to spring.core;

  // Found through ServiceLoader: the configurator that registers the XA strategy factory.
  provides org.mule.runtime.api.config.custom.ServiceConfigurator
      with com.garletia.mule.runtime.bti.internal.config.BtiServicesConfigurator;
}
