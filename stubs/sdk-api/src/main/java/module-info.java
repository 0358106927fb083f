// Stand-in for the host runtime's SDK API (not served by any registry): only what this project calls.
module org.mule.sdk.api {
  requires transitive java.transaction.xa;

  exports org.mule.sdk.api.connectivity;
}
