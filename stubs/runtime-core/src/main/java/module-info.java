// Stand-in for the host runtime's core module (not served by any registry): only what this project calls.
module org.mule.runtime.core {
  requires transitive org.mule.runtime.api;
  requires transitive org.mule.sdk.api;

  exports org.mule.runtime.core.api.config;
  exports org.mule.runtime.core.internal.connection;
}
