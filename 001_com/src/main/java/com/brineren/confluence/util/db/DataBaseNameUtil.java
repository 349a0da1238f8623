/*
 * Reads the Hibernate driver class property from the entity manager factory, lower-cases it,
 * strips whitespace, and keeps the result in a static field.
 */
package com.brineren.confluence.util.db;

import com.atlassian.confluence.persistence.EntityManagerProvider;

public class DataBaseNameUtil {
    private final static String DATABASE_DRIVER = "hibernate.connection.driver_class";

    private static String databaseName;


    public static String getDatabaseName(EntityManagerProvider entityManagerProvider) {
        // After the first call the cached value is returned, and the argument is ignored.
        if (databaseName != null) {
            return databaseName;
        }

        String database = (String) entityManagerProvider.getEntityManager().getEntityManagerFactory().getProperties().get(DATABASE_DRIVER);
        // normalized: lower case, no whitespace
        databaseName = database.toLowerCase().replaceAll("\\s","");
        return databaseName;
    }
}
