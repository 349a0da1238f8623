// Stand-in for the host service transactionalExecutorFactory (com.atlassian.sal.api.rdbms.TransactionalExecutorFactory):
// database transactions on the host's database (HSQLDB, URL from the setting standin.db.url).
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import standin.Settings;

@standin.HostService({"transactionalExecutorFactory", "salTransactionalExecutorFactory"})
public class TransactionalExecutorFactory {
    private final Settings settings;

    public TransactionalExecutorFactory(Settings settings) {
        this.settings = settings;
    }

    public TransactionalExecutor create() {
        return new TransactionalExecutor() {
            @Override
            public <A> A execute(ConnectionCallback<A> callback) {
                // Opens a new connection on each call, logging in as SA with an empty password,
                // unlike SAL, which runs the work on the host's configured database connection.
                try (Connection connection = DriverManager.getConnection(settings.get("standin.db.url", "jdbc:hsqldb:mem:confluence"), "SA", "")) {
                    connection.setAutoCommit(false);
                    try {
                        A result = callback.execute(connection);
                        connection.commit();
                        return result;
                    } catch (RuntimeException e) {
                        connection.rollback();
                        throw e;
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
