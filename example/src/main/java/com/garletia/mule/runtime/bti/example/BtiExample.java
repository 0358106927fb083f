/*
 * Runs the module the way the host runtime would, printing each step. It finds the strategy
 * factory through the configurators that ServiceLoader discovers, builds the factory and calls its
 * @Inject setters by hand, and starts the Bitronix transaction manager. It then drives XA inserts
 * into an in-memory H2 table through a pooled strategy, a managePooledForXa strategy and a
 * provider that is not XA. The steps share the factory, the transaction manager and one H2
 * database, so they must run in this order.
 */
package com.garletia.mule.runtime.bti.example;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.ResourceRegistrar;

import jakarta.inject.Inject;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import org.h2.jdbcx.JdbcDataSource;
import org.mule.runtime.api.alert.AlertingSupport;
import org.mule.runtime.api.config.PoolingProfile;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter;
import org.mule.runtime.core.internal.connection.ConnectionManagementStrategy;
import org.mule.runtime.core.internal.connection.ConnectionProviderWrapper;
import org.mule.runtime.core.internal.connection.XAConnectionManagementStrategyFactory;
import org.mule.sdk.api.connectivity.TransactionalConnection;
import org.mule.sdk.api.connectivity.XATransactionalConnection;

/**
 * Does the host runtime's part: finds the module's configurator, creates and injects the factory it
 * registers, and runs XA connections to an H2 database through its strategies.
 * Arguments: appId ownerConfigName maxIdle maxActive value...
 */
public class BtiExample {

  public static void main(String[] args) throws Exception {
    String appId = args.length > 0 ? args[0] : "app";
    String ownerConfigName = args.length > 1 ? args[1] : "h2Config";
    // The profile takes maxActive first, from args[3], then maxIdle from args[2]. Running with app
    // h2Config 1 3 gives PoolingProfile(3, 1, 0), and no arguments give (2, 1, 0). A non-numeric
    // value stops main with a NumberFormatException.
    PoolingProfile profile = new PoolingProfile(args.length > 3 ? Integer.parseInt(args[3]) : 2,
                                                args.length > 2 ? Integer.parseInt(args[2]) : 1, 0);
    // Every argument after the fourth becomes a row value; with four or fewer arguments the rows
    // are alpha and beta.
    List<String> values = args.length > 4 ? Arrays.asList(args).subList(4, args.length) : List.of("alpha", "beta");

    // 1. The configurator, found as the host finds it.
    Class<?>[] factoryClass = new Class<?>[1];
    // Every configurator on the class path gets the same recording service. The array keeps the
    // last class registered, because the anonymous class can only capture effectively final
    // locals. If nothing registers, the array slot stays null and building the factory fails.
    for (ServiceConfigurator configurator : ServiceLoader.load(ServiceConfigurator.class)) {
      configurator.configure(new CustomizationService() {

        public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
          factoryClass[0] = serviceClass;
          System.out.println("1. registered '" + serviceId + "': " + serviceClass.getName());
        }
      });
    }

    // 2. The factory, created and injected as the host's injector does.
    XAConnectionManagementStrategyFactory factory =
        (XAConnectionManagementStrategyFactory) factoryClass[0].getConstructor().newInstance();
    // Beans for the injector, keyed by parameter type. The tests show the application id as the
    // middle part of each producer name, as in srv-app-pooledDb, so the defaults here give
    // example-app-h2Config.
    Map<Class<?>, Object> beans = Map.of(MuleConfiguration.class, (MuleConfiguration) () -> appId,
                                         AlertingSupport.class,
                                         (AlertingSupport) (name, data) -> System.out.println("alert " + name + ": " + data));
    // Every public @Inject method, inherited ones included, gets the bean for its first parameter
    // type; a type missing from the map is passed as null.
    for (Method method : factoryClass[0].getMethods()) {
      if (method.isAnnotationPresent(Inject.class)) {
        method.invoke(factory, beans.get(method.getParameterTypes()[0]));
        System.out.println("2. injected " + method.getName());
      }
    }

    // 3. The transaction manager.
    TransactionManagerServices.getConfiguration().setServerId("example").setLogPart1Filename("target/btm1.tlog")
        .setLogPart2Filename("target/btm2.tlog");
    // The first getTransactionManager() call starts the manager with the configuration set just
    // above, so the server id and log files have to be set before it.
    BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
    System.out.println("3. transaction manager started");

    // 4. A provider over an H2 XADataSource, wrapped with its owner config name.
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
    // the table made here survives until the XA connections and select() open new ones.
    dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    try (Connection connection = dataSource.getConnection()) {
      connection.createStatement().execute("CREATE TABLE item(v VARCHAR(100))");
    }
    H2Provider h2Provider = new H2Provider(dataSource);
    ConnectionProvider<TransactionalConnection> provider = new ConnectionProviderWrapper<>(h2Provider, ownerConfigName);
    System.out.println("4. provider of owner config '" + ownerConfigName + "'");

    // 5. Pooled XA: two handlers in one committed transaction, then one rolled back.
    ConnectionManagementStrategy<TransactionalConnection> pooled = factory.manageForXa(new Strategy(provider), profile, provider);
    List<ConnectionHandler<TransactionalConnection>> handlers =
        List.of(pooled.getConnectionHandler(), pooled.getConnectionHandler());
    tm.begin();
    // Values alternate between the two handlers by i % 2. With alpha, beta and gamma, alpha and
    // gamma go through the first handler and beta through the second, and all are committed
    // together.
    for (int i = 0; i < values.size(); i++) {
      insert(handlers.get(i % 2), values.get(i));
    }
    tm.commit();
    tm.begin();
    // This row is enlisted and then rolled back, so select() never shows it.
    insert(handlers.get(0), "rolled back");
    tm.rollback();
    // Strategy's release() does nothing, so the H2 connections stay open behind the released
    // handlers.
    handlers.forEach(ConnectionHandler::release);
    // With the default values this prints [alpha, beta] and the registered producer names.
    System.out.println("5. pooled: " + select(dataSource) + ", producer " + ResourceRegistrar.getResourcesUniqueNames());

    // 6. Non-pooled XA over the same H2 provider, unwrapped: its producer is named after its toString().
    ConnectionManagementStrategy<TransactionalConnection> plain = factory.managePooledForXa(new Strategy(h2Provider), h2Provider);
    ConnectionHandler<TransactionalConnection> handler = plain.getConnectionHandler();
    tm.begin();
    // Same insert path, but the handler comes from the managePooledForXa strategy; the committed
    // rows then include not pooled.
    insert(handler, "not pooled");
    tm.commit();
    handler.release();
    System.out.println("6. not pooled: " + select(dataSource));

    // 7. A provider whose connections are not XA.
    ConnectionProvider<TransactionalConnection> nonXaProvider = new ConnectionProvider<>() {

      public TransactionalConnection connect() {
        // A bare TransactionalConnection with no XAResource is what makes this provider non-XA.
        return new TransactionalConnection() {};
      }

      public void disconnect(TransactionalConnection connection) {}
    };
    Strategy nonXa = new Strategy(nonXaProvider);
    ConnectionHandler<TransactionalConnection> nonXaHandler =
        factory.managePooledForXa(nonXa, nonXaProvider).getConnectionHandler();
    // The tests expect the delegate's own handler to come back as the same object, so this prints
    // true.
    System.out.println("7. non-XA handler came back unchanged: " + (nonXaHandler == nonXa.last));

    // 8. Close, and the producers are gone.
    pooled.close();
    plain.close();
    System.out.println("8. registered after close: " + ResourceRegistrar.getResourcesUniqueNames());
    tm.shutdown();
  }

  /**
   * Joins the handler's H2 connection to the current JTA transaction and inserts one row through
   * its logical connection. It must run between begin() and commit() or rollback(). It only works
   * with handlers whose connections come from H2Provider, since it casts to H2Connection.
   */
  private static void insert(ConnectionHandler<TransactionalConnection> handler, String value) throws Exception {
    H2Connection connection = (H2Connection) handler.getConnection();
    // Enlisting before the statement puts the insert inside the XA branch, so commit or rollback
    // on the manager decides whether the row stays.
    TransactionManagerServices.getTransactionManager().getTransaction().enlistResource(connection.getXAResource());
    try (PreparedStatement statement = connection.sql.prepareStatement("INSERT INTO item(v) VALUES (?)")) {
      statement.setString(1, value);
      statement.executeUpdate();
    }
  }

  /**
   * Reads through a plain connection, so it sees committed rows only. The query has no ORDER BY,
   * so the list comes in whatever order H2 returns.
   */
  private static List<String> select(JdbcDataSource dataSource) throws SQLException {
    List<String> values = new ArrayList<>();
    try (Connection connection = dataSource.getConnection();
        ResultSet rows = connection.createStatement().executeQuery("SELECT v FROM item")) {
      while (rows.next()) {
        values.add(rows.getString(1));
      }
    }
    return values;
  }

  /**
   * Pairs one H2 XAConnection with the logical Connection taken from it once at construction.
   * Inserts use sql, and the manager gets the XAResource of the same XAConnection.
   */
  private static class H2Connection implements XATransactionalConnection {

    private final XAConnection xaConnection;
    private final Connection sql;

    H2Connection(XAConnection xaConnection) throws SQLException {
      this.xaConnection = xaConnection;
      this.sql = xaConnection.getConnection();
    }

    public XAResource getXAResource() {
      try {
        return xaConnection.getXAResource();
      } catch (SQLException e) {
        // The method declares no checked exception, so a SQLException is wrapped in an unchecked
        // one.
        throw new IllegalStateException(e);
      }
    }
  }

  private static class H2Provider implements ConnectionProvider<TransactionalConnection> {

    private final JdbcDataSource dataSource;

    H2Provider(JdbcDataSource dataSource) {
      this.dataSource = dataSource;
    }

    /**
     * Each call opens a new physical XAConnection; a SQLException becomes a ConnectionException.
     */
    public TransactionalConnection connect() throws ConnectionException {
      try {
        return new H2Connection(dataSource.getXAConnection());
      } catch (SQLException e) {
        throw new ConnectionException(e);
      }
    }

    /**
     * Closes the physical XAConnection; it accepts only connections made by connect(), since it
     * casts to H2Connection.
     */
    public void disconnect(TransactionalConnection connection) {
      try {
        ((H2Connection) connection).xaConnection.close();
      } catch (SQLException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * The host's plain strategy: a new handler per call, whose connection opens on its first use,
   * stays open on release() so that a pool can hand it out again, and closes on close() and
   * invalidate().
   */
  private static class Strategy extends ConnectionManagementStrategy<TransactionalConnection> {

    /**
     * The most recent handler made, read by step 7 to check that the factory handed it back
     * unchanged.
     */
    private volatile ConnectionHandler<TransactionalConnection> last;

    Strategy(ConnectionProvider<TransactionalConnection> provider) {
      super(provider);
    }

    public ConnectionHandler<TransactionalConnection> getConnectionHandler() {
      // Each call makes a fresh handler, whose connection opens lazily and at most once until it
      // is closed.
      return last = new ConnectionHandlerAdapter<>() {

        private TransactionalConnection connection;

        public synchronized TransactionalConnection getConnection() throws ConnectionException {
          if (connection == null) {
            connection = connectionProvider.connect();
          }
          return connection;
        }

        public void release() {}

        public void invalidate() {
          close();
        }

        public ConnectionProvider<TransactionalConnection> getConnectionProvider() {
          return connectionProvider;
        }

        // Disconnects and clears the field, so a second close() or invalidate() does nothing and a
        // later getConnection() opens a new connection.
        public synchronized void close() {
          if (connection != null) {
            connectionProvider.disconnect(connection);
            connection = null;
          }
        }
      };
    }

    public void close() {}
  }
}
