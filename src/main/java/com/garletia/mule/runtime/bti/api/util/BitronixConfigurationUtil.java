package com.garletia.mule.runtime.bti.api.util;

import bitronix.tm.TransactionManagerServices;

/**
 * Values taken from the Bitronix configuration.
 */
public final class BitronixConfigurationUtil {

  private BitronixConfigurationUtil() {}

  /**
   * The server id of the Bitronix configuration. It is the first part of each resource producer's
   * unique name.
   */
  public static String createUniqueIdForServer() {
    return TransactionManagerServices.getConfiguration().getServerId();
  }
}
