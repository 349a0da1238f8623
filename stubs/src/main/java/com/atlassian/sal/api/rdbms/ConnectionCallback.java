// Stand-in for the host type com.atlassian.sal.api.rdbms.ConnectionCallback: work done with a database connection.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<A> {
    A execute(Connection connection);
}
