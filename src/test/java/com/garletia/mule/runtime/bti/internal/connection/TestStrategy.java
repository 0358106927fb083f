/*
 * Gives tests a delegate strategy and a factory wired as the host would wire them. factory() runs
 * BtiServicesConfigurator with a recording customization service, builds the registered class, and
 * injects an application id of app and an alert recorder. The static block fixes the server id
 * before the manager starts, so expected producer names read srv-app- followed by the provider
 * part. Handlers and connections of an instance log their calls to events in order.
 */
package com.garletia.mule.runtime.bti.internal.connection;

import bitronix.tm.TransactionManagerServices;

import com.garletia.mule.runtime.bti.internal.config.BtiServicesConfigurator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * A delegate strategy as the host hands one in: a new handler per call, whose connection opens on
 * its first getConnection(). Its XA connections are their own XAResource, and all of them write
 * to one event list and share the in-doubt Xids, like one resource manager.
 */
public class TestStrategy extends ConnectionManagementStrategy<TransactionalConnection> {

  /**
   * Static and shared by every test in the JVM. Each factory() call puts the same key again:
   * service id, a space, then the base-context flag.
   */
  public static final Map<String, Class<?>> REGISTERED = new HashMap<>();
  /**
   * Each alert as its name, a space and its data, in a list that tolerates writes from other
   * threads.
   */
  public static final List<String> ALERTS = new CopyOnWriteArrayList<>();

  static {
    // Runs once, when the class is first used, so server id srv is in place when
    // getTransactionManager() starts the manager.
    TransactionManagerServices.getConfiguration().setServerId("srv").setLogPart1Filename("target/btm1.tlog")
        .setLogPart2Filename("target/btm2.tlog");
    TransactionManagerServices.getTransactionManager();
  }

  /**
   * Kept in call order and shared by every handler and connection of this instance; tests clear it
   * to look at a single phase.
   */
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final List<Xid> inDoubt = new CopyOnWriteArrayList<>();
  /**
   * When true, every getConnection() throws, even for a handler whose connection is already open.
   */
  public volatile boolean failing;
  /**
   * The last handler made, so tests can tell whether the strategy under test handed it back or
   * made its own.
   */
  public volatile ConnectionHandler<TransactionalConnection> last;
  private final boolean xa;

  public TestStrategy(boolean xa) {
    // No provider, so getConnectionProvider() on its handlers returns null.
    super(null);
    this.xa = xa;
  }

  /**
   * The factory that BtiServicesConfigurator registers, set up as the host's injector does.
   */
  public static BtiXAConnectionManagementStrategyFactory factory() throws Exception {
    // Each call reruns the configurator and builds a fresh factory instance.
    new BtiServicesConfigurator().configure(new CustomizationService() {

      public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
        REGISTERED.put(serviceId + " " + baseContext, serviceClass);
      }
    });
    BtiXAConnectionManagementStrategyFactory factory = (BtiXAConnectionManagementStrategyFactory) REGISTERED
        .get("bti.xa.connection.management.strategy true").getConstructor().newInstance();
    factory.setMuleConfiguration(() -> "app");
    factory.setAlertingSupport((name, data) -> ALERTS.add(name + " " + data));
    return factory;
  }

  /**
   * Opens the handler's connection if needed, recording open; for a non-XA delegate the cast
   * throws ClassCastException.
   */
  public static XAResource xaResource(ConnectionHandler<TransactionalConnection> handler) throws Exception {
    return ((XATransactionalConnection) handler.getConnection()).getXAResource();
  }

  @Override
  public ConnectionHandler<TransactionalConnection> getConnectionHandler() throws ConnectionException {
    return last = new Handler();
  }

  @Override
  public void close() {
    events.add("close strategy");
  }

  private class Handler implements ConnectionHandlerAdapter<TransactionalConnection> {

    private TransactionalConnection connection;

    public synchronized TransactionalConnection getConnection() throws ConnectionException {
      if (failing) {
        throw new ConnectionException(new IllegalStateException("down"));
      }
      if (connection == null) {
        events.add("open");
        // xa decides whether the connection is also an XAResource.
        connection = xa ? new Connection() : new TransactionalConnection() {};
      }
      return connection;
    }

    /**
     * release, invalidate and close only record events; the connection stays open.
     */
    public void release() {
      events.add("release");
    }

    public void invalidate() {
      events.add("invalidate");
    }

    public ConnectionProvider<TransactionalConnection> getConnectionProvider() {
      return connectionProvider;
    }

    public void close() {
      events.add("close");
    }
  }

  /**
   * Inner rather than static, so every Connection writes to its own strategy's events and inDoubt.
   * Tests can make one without a handler through strategy.new Connection().
   */
  public class Connection implements XATransactionalConnection, XAResource {

    public XAResource getXAResource() {
      return this;
    }

    public void start(Xid xid, int flags) {}

    public void end(Xid xid, int flags) {}

    /**
     * Always votes XA_OK, so a prepared transaction goes on to commit.
     */
    public int prepare(Xid xid) {
      events.add("prepare");
      return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) {
      // Tells a one-phase commit, done without prepare, apart from the second phase of a two-phase
      // one.
      events.add(onePhase ? "commit one phase" : "commit");
    }

    public void rollback(Xid xid) {
      events.add("rollback");
      inDoubt.remove(xid);
    }

    /**
     * Only a call with TMSTARTRSCAN set returns the in-doubt Xids. Any later call in the same scan
     * gets none, which ends it.
     */
    public Xid[] recover(int flag) {
      return (flag & TMSTARTRSCAN) != 0 ? inDoubt.toArray(new Xid[0]) : new Xid[0];
    }

    public void forget(Xid xid) {}

    /**
     * Compares identity, so two connections count as two resource managers and each gets its own
     * prepare and commit.
     */
    public boolean isSameRM(XAResource other) {
      return other == this;
    }

    public int getTransactionTimeout() {
      return 0;
    }

    /**
     * Returning false reports that the timeout was not applied.
     */
    public boolean setTransactionTimeout(int seconds) {
      return false;
    }
  }
}
