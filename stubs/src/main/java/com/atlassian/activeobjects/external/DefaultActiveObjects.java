// Stand-in implementation of the host type com.atlassian.activeobjects.external.ActiveObjects: net.java.ao 0.8.2's
// EntityManager on an in-memory HSQLDB, with upper-case underscore table and field names, tables prefixed per
// plug-in (e.g. AO_26C053_); entity tables are created on first use. The host makes one per plug-in.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DefaultActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;
    private final Set<Class<?>> migrated = ConcurrentHashMap.newKeySet();

    /** prefix: the table-name prefix of the plug-in, e.g. "AO_26C053"; database: the HSQLDB in-memory database name. */
    public DefaultActiveObjects(String prefix, String database) {
        // 0.8.2 writes the column of a reference to an entity with a string key as VARCHAR without a length, which HSQLDB refuses
        entityManager = new EntityManager(new net.java.ao.db.HSQLDatabaseProvider("jdbc:hsqldb:mem:" + database, "SA", "") {
            @Override
            protected String renderFieldPrecision(net.java.ao.schema.ddl.DDLField field) {
                String precision = super.renderFieldPrecision(field);
                return precision.isEmpty() && field.getType().getType() == java.sql.Types.VARCHAR ? "(255)" : precision;
            }

            // no secondary indexes in the in-memory database: 0.8.2 names some after the interface declaring the column,
            // a table that does not exist
            @Override
            protected String renderCreateIndex(net.java.ao.schema.ddl.DDLIndex index) {
                return "";
            }

            // the entities are migrated one at a time: the tables of the others stay (0.8.2 drops what the migrated set lacks)
            @Override
            public String[] renderAction(net.java.ao.schema.ddl.DDLAction action) {
                return action.getActionType() == net.java.ao.schema.ddl.DDLActionType.DROP ? new String[0] : super.renderAction(action);
            }
        });
        String p = prefix == null || prefix.isEmpty() ? "" : prefix.endsWith("_") ? prefix : prefix + "_";
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true) {
            @Override
            protected String postProcessName(String name) { return p + super.postProcessName(name); }

            // as Active Objects: a @Table name is prefixed and written upper case with underscores too (CwActivity: AO_..._CW_ACTIVITY)
            @Override
            public String getName(Class<? extends RawEntity<?>> type) {
                net.java.ao.schema.Table named = type.getAnnotation(net.java.ao.schema.Table.class);
                return named == null ? super.getName(type)
                        : p + named.value().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
            }
        });
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
    }

    public EntityManager getEntityManager() { return entityManager; }

    @SuppressWarnings("unchecked")
    private void ensure(Class<?> type) {
        if (migrated.contains(type)) return;
        synchronized (this) {
            if (migrated.contains(type)) return;
            try {
                entityManager.migrate((Class<? extends RawEntity<?>>) type);
                widenLongStrings(type);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot create the table of " + type.getName(), e);
            }
            migrated.add(type);
        }
        // the entities it lists (one-to-many and many-to-many getters) are read through its proxy: their tables too
        for (java.lang.reflect.Method m : type.getMethods()) {
            Class<?> element = m.getReturnType().getComponentType();
            if (element != null && RawEntity.class.isAssignableFrom(element) && element != type) ensure(element);
        }
    }

    /** 0.8.2 makes every string column VARCHAR(255): columns marked @StringLength longer (or unlimited) are widened. */
    @SuppressWarnings("unchecked")
    private void widenLongStrings(Class<?> type) throws SQLException {
        for (java.lang.reflect.Method method : type.getMethods()) {
            net.java.ao.schema.StringLength length = method.getAnnotation(net.java.ao.schema.StringLength.class);
            if (length == null || (length.value() != net.java.ao.schema.StringLength.UNLIMITED && length.value() <= 255)) continue;
            String table = entityManager.getTableNameConverter().getName((Class<? extends RawEntity<?>>) type);
            String column = entityManager.getFieldNameConverter().getName(method);
            String sqlType = length.value() == net.java.ao.schema.StringLength.UNLIMITED ? "LONGVARCHAR" : "VARCHAR(" + length.value() + ")";
            try (Connection c = entityManager.getProvider().getConnection(); java.sql.Statement st = c.createStatement()) {
                st.executeUpdate("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET DATA TYPE " + sqlType);
            }
        }
    }

    private static RuntimeException wrap(SQLException e) { return new IllegalStateException(e.getMessage(), e); }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) { for (Class<?> c : entities) ensure(c); }

    @Override
    public void flush(RawEntity<?>... entities) { entityManager.flush(entities); }

    @Override
    @SafeVarargs
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        ensure(type);
        return entityManager.get(type, keys);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        ensure(type);
        T[] found = find(type, Query.select().where(primaryKeyField(type) + " = ?", key));
        return found.length == 0 ? null : found[0];
    }

    private String primaryKeyField(Class<?> type) {
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.isAnnotationPresent(net.java.ao.schema.PrimaryKey.class)) {
                String v = m.getAnnotation(net.java.ao.schema.PrimaryKey.class).value();
                return v != null && !v.isEmpty() ? v : entityManager.getFieldNameConverter().getName(m);
            }
        }
        return "ID";
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        ensure(type);
        try {
            // a column given as null keeps its default (the library's DBParam cannot hash a null value)
            return entityManager.create(type, java.util.Arrays.stream(params).filter(p -> p.getValue() != null).toArray(DBParam[]::new));
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        ensure(type);
        try {
            return entityManager.create(type, params);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        ensure(type);
        String sql = "DELETE FROM " + entityManager.getTableNameConverter().getName(type) + (criteria == null || criteria.isEmpty() ? "" : " WHERE " + criteria);
        try (Connection c = entityManager.getProvider().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) s.setObject(i + 1, parameters[i]);
            int n = s.executeUpdate();
            entityManager.flushAll();
            return n;
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        ensure(type);
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        ensure(type);
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        ensure(type);
        try {
            if (query.isDistinct()) return distinct(type, query);
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /**
     * Distinct rows, a page of them: the library selects the ID column alone ("SELECT DISTINCT [LIMIT o n] ID ... ORDER BY
     * other"), which HSQLDB refuses; the rows are made distinct and cut here.
     */
    private <T extends RawEntity<K>, K> T[] distinct(Class<T> type, Query query) throws SQLException {
        int limit = query.getLimit(), offset = query.getOffset();
        query.setDistinct(false);
        query.setLimit(-1);
        query.setOffset(-1);
        try {
            T[] all = new java.util.LinkedHashSet<>(java.util.Arrays.asList(entityManager.find(type, query))).toArray(
                    (T[]) java.lang.reflect.Array.newInstance(type, 0));
            int from = Math.min(Math.max(0, offset), all.length);
            return java.util.Arrays.copyOfRange(all, from, limit < 0 ? all.length : Math.min(all.length, from + limit));
        } finally {
            query.setDistinct(true);
            query.setLimit(limit);
            query.setOffset(offset);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String field, Query query) {
        ensure(type);
        try {
            return entityManager.find(type, field, query);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        ensure(type);
        try {
            return entityManager.count(type);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        ensure(type);
        try {
            return entityManager.count(type, criteria, parameters);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        ensure(type);
        try {
            return entityManager.count(type, query);
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /**
     * Active Objects runs the callback inside a database transaction. This stub only runs it under
     * this object's lock, so nothing is rolled back when the callback throws.
     */
    @Override
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) { return callback.doInTransaction(); }

    @Override
    public ActiveObjectsModuleMetaData moduleMetaData() {
        // This stub always reports the store as initialized, and both awaits return at once.
        // Active Objects reports its real initialization state and can make callers wait or time
        // out.
        return new ActiveObjectsModuleMetaData() {
            @Override public void awaitInitialization() { }
            @Override public void awaitInitialization(long timeout, TimeUnit unit) { }
            @Override public boolean isInitialized() { return true; }
        };
    }
}
