// Stand-in for the host runtime's API (not served by any registry): only what this project calls.
package org.mule.runtime.api.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A value computed by its supplier once, on the first get().
 */
public class LazyValue<T> {

  private final Supplier<T> supplier;
  private volatile boolean computed;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  public T get() {
    if (!computed) {
      synchronized (this) {
        if (!computed) {
          value = supplier.get();
          computed = true;
        }
      }
    }
    return value;
  }

  /**
   * Runs the consumer on the value only when it has been computed.
   */
  public void ifComputed(Consumer<T> consumer) {
    if (computed) {
      consumer.accept(value);
    }
  }
}
