// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.config;

/**
 * The sizes and eviction time of a connection pool.
 */
public class PoolingProfile {

  private final int maxActive;
  private final int maxIdle;
  private final int minEvictionMillis;

  public PoolingProfile(int maxActive, int maxIdle, int minEvictionMillis) {
    this.maxActive = maxActive;
    this.maxIdle = maxIdle;
    this.minEvictionMillis = minEvictionMillis;
  }

  public int getMaxActive() {
    return maxActive;
  }

  public int getMaxIdle() {
    return maxIdle;
  }

  public int getMinEvictionMillis() {
    return minEvictionMillis;
  }
}
