// Stand-in for the XAPool of the Bitronix build that the host runtime ships (not served by any
// registry): a pool whose factory class is built with constructor arguments. Only what this
// project and the served Bitronix 2.1.4 call.
package bitronix.tm.resource.common;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.utils.MonotonicClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.transaction.xa.XAResource;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps between getMinPoolSize() and getMaxPoolSize() holders made by the producer. A holder in
 * state 1 (in pool) is free to hand out; one that goes to state 0 (closed) leaves the pool.
 */
public class XAPool implements StateChangeListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(XAPool.class);

  private final XAResourceProducer producer;
  private final ResourceBean bean;
  private final Object xaFactory;
  private final List<XAStatefulHolder> holders = new ArrayList<>();
  private boolean failed;

  /**
   * Creates bean.getClassName(), loaded through the context class loader, with constructorArgs,
   * then fills the pool to the minimum size.
   */
  public XAPool(XAResourceProducer producer, ResourceBean bean, Object[] constructorArgs) throws Exception {
    this.producer = producer;
    this.bean = bean;
    Class<?> factoryClass = Thread.currentThread().getContextClassLoader().loadClass(bean.getClassName());
    this.xaFactory = ConstructorUtils.invokeConstructor(factoryClass, constructorArgs);
    synchronized (this) {
      while (holders.size() < bean.getMinPoolSize()) {
        createHolder();
      }
    }
    if (bean.getMaxIdleTime() > 0) {
      TransactionManagerServices.getTaskScheduler().schedulePoolShrinking(this);
    }
  }

  private XAStatefulHolder createHolder() throws Exception {
    XAStatefulHolder holder = producer.createPooledConnection(xaFactory, bean);
    holder.addStateChangeEventListener(this);
    holders.add(holder);
    return holder;
  }

  /**
   * The handle of a free holder, or of a new one while the pool is below its maximum size;
   * otherwise waits up to getAcquisitionTimeout() seconds for a holder to come back.
   */
  public synchronized Object getConnectionHandle() throws Exception {
    long deadline = System.currentTimeMillis() + bean.getAcquisitionTimeout() * 1000L;
    while (true) {
      for (XAStatefulHolder holder : holders) {
        if (holder.getState() == XAStatefulHolder.STATE_IN_POOL) {
          return holder.getConnectionHandle();
        }
      }
      if (holders.size() < bean.getMaxPoolSize()) {
        return createHolder().getConnectionHandle();
      }
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0) {
        throw new TimeoutException("no connection free in the XA pool of '" + bean.getUniqueName() + "' after "
            + bean.getAcquisitionTimeout() + "s");
      }
      wait(remaining);
    }
  }

  public synchronized void stateChanged(XAStatefulHolder source, int oldState, int newState) {
    if (newState == XAStatefulHolder.STATE_IN_POOL) {
      notifyAll();
    } else if (newState == XAStatefulHolder.STATE_CLOSED) {
      holders.remove(source);
    }
  }

  public void stateChanging(XAStatefulHolder source, int currentState, int futureState) {}

  public synchronized XAResourceHolder findXAResourceHolder(XAResource xaResource) {
    for (XAStatefulHolder holder : holders) {
      for (XAResourceHolder resourceHolder : holder.getXAResourceHolders()) {
        if (resourceHolder.getXAResource() == xaResource) {
          return resourceHolder;
        }
      }
    }
    return null;
  }

  /**
   * Closes holders in the pool that were released longer than getMaxIdleTime() seconds ago, down
   * to the minimum size. Run by the Bitronix task scheduler.
   */
  public synchronized void shrink() throws Exception {
    long releasedBefore = MonotonicClock.currentTimeMillis() - bean.getMaxIdleTime() * 1000L;
    for (XAStatefulHolder holder : new ArrayList<>(holders)) {
      Date released = holder.getLastReleaseDate();
      if (holders.size() > bean.getMinPoolSize() && holder.getState() == XAStatefulHolder.STATE_IN_POOL
          && released != null && released.getTime() < releasedBefore) {
        LOGGER.debug("closing idle {} of '{}'", holder, bean.getUniqueName());
        holder.close();
      }
    }
  }

  public Date getNextShrinkDate() {
    return new Date(MonotonicClock.currentTimeMillis() + bean.getMaxIdleTime() * 1000L);
  }

  public synchronized void close() {
    if (bean.getMaxIdleTime() > 0) {
      TransactionManagerServices.getTaskScheduler().cancelPoolShrinking(this);
    }
    for (XAStatefulHolder holder : new ArrayList<>(holders)) {
      try {
        holder.close();
      } catch (Exception e) {
        LOGGER.warn("cannot close {} of '{}'", holder, bean.getUniqueName(), e);
      }
    }
    holders.clear();
  }

  public synchronized void setFailed(boolean failed) {
    this.failed = failed;
  }

  public synchronized boolean isFailed() {
    return failed;
  }
}
