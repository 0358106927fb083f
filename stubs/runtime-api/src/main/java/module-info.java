// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
module org.mule.runtime.api {
  requires transitive org.slf4j;
  requires transitive jakarta.inject;

  exports org.mule.runtime.api.alert;
  exports org.mule.runtime.api.config;
  exports org.mule.runtime.api.config.custom;
  exports org.mule.runtime.api.connection;
  exports org.mule.runtime.api.exception;
  exports org.mule.runtime.api.util;
}
