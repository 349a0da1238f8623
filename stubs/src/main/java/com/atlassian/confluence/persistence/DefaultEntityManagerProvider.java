// Stand-in for the host's JPA access to Confluence's database (behind EntityManagerProvider): an HQL query runs over
// a snapshot of the in-memory site in an HSQLDB database: the entities Space, ContentEntityObject (Page: its pages),
// BucketPropertySetItem (the content properties), ContentPermissionSet and ContentPermission become tables, their
// property paths (content.space.id, permissionSet.owningContent.id, content.ancestors, ...) columns and joins, and
// the HQL is run as SQL. Selecting a ContentPermission entity gives the permission object. Results are tuples whose
// elements are found by alias (any case) or position. Native SQL queries run on the host's database itself.
package com.atlassian.confluence.persistence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import standin.HostService;
import standin.Site;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;

@HostService({"entityManagerProvider"})
public class DefaultEntityManagerProvider implements EntityManagerProvider {

    private static final Map<String, String> TABLES = Map.of("Space", "SPACES", "ContentEntityObject", "CONTENT",
            "BucketPropertySetItem", "PROPS", "ContentPermissionSet", "CPS", "ContentPermission", "CP", "Page", "PAGES");
    private static final String[][] PATHS = {
            {"space.id", "SPACEID"}, {"parent.id", "PARENTID"}, {"parent", "PARENTID"}, {"owningContent.id", "OWNINGCONTENTID"}, {"owningSet.id", "OWNINGSETID"},
            {"originalVersion.id", "ORIGINALVERSIONID"}, {"originalVersion", "ORIGINALVERSIONID"}, {"contentStatus", "CONTENTSTATUS"}, {"spaceStatus", "SPACESTATUS"},
            {"entityId", "ENTITYID"}, {"stringVal", "STRINGVAL"}, {"textVal", "TEXTVAL"}, {"key", "KEY_"}, {"name", "NAME_"},
            {"title", "TITLE"}, {"type", "TYPE_"}, {"id", "ID"}};

    private final Site site;
    private final ContentPropertyManager contentPropertyManager;
    private final com.atlassian.confluence.core.ConfluencePropertySetManager propertySetManager;

    public DefaultEntityManagerProvider(Site site, ContentPropertyManager contentPropertyManager,
            com.atlassian.confluence.core.ConfluencePropertySetManager propertySetManager) {
        this.site = site;
        this.contentPropertyManager = contentPropertyManager;
        this.propertySetManager = propertySetManager;
    }

    @Override
    public EntityManager getEntityManager() {
        return (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class}, (proxy, method, args) -> {
            if (method.getName().equals("createQuery") && args.length == 2 && args[1] == Tuple.class) {
                return query((String) args[0]);
            }
            if (method.getName().equals("createNativeQuery") && args.length == 1) {
                return nativeQuery((String) args[0]);
            }
            if (method.getName().equals("getEntityManagerFactory")) {
                // the host's database: HSQLDB
                Map<String, Object> properties = Map.of("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.persistence.EntityManagerFactory.class},
                        (factory, factoryMethod, factoryArgs) -> {
                            // In this stub the factory answers only getProperties, and with just
                            // the driver class. A JPA EntityManagerFactory also supports its other
                            // methods.
                            if (factoryMethod.getName().equals("getProperties")) return properties;
                            throw new UnsupportedOperationException(factoryMethod.getName());
                        });
            }
            // In this stub flush writes nothing. In JPA it synchronizes pending changes with the
            // database.
            if (method.getName().equals("flush")) {
                // the site is in memory: nothing waits to be written
                return null;
            }
            // In this stub find, persist and every other EntityManager method throw
            // UnsupportedOperationException. A JPA entity manager supports them.
            throw new UnsupportedOperationException("The stand-in entity manager runs HQL tuple queries only, not " + method.getName());
        });
    }

    private TypedQuery<Tuple> query(String hql) {
        Map<String, Object> parameters = new HashMap<>();
        int[] window = {0, Integer.MAX_VALUE};
        return (TypedQuery<Tuple>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TypedQuery.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "setParameter":
                    // This stub accepts any parameter name, and a parameter that is never set
                    // binds as null. JPA's setParameter throws IllegalArgumentException for a name
                    // the query does not have.
                    parameters.put(String.valueOf(args[0]), args[1]);
                    return proxy;
                // This stub stores negative values without the IllegalArgumentException that JPA's
                // setFirstResult and setMaxResults throw. A negative first acts as 0, and a
                // negative maximum gives no rows.
                case "setFirstResult":
                    window[0] = (Integer) args[0];
                    return proxy;
                case "setMaxResults":
                    window[1] = (Integer) args[0];
                    return proxy;
                case "getResultList":
                    return run(hql, parameters, window[0], window[1]);
                case "getSingleResult":
                    // In this stub getSingleResult reads only the first row, so several rows never
                    // raise the NonUniqueResultException that JPA requires. No row raises
                    // NoResultException, as in JPA.
                    List<Tuple> all = run(hql, parameters, 0, 1);
                    if (all.isEmpty()) throw new javax.persistence.NoResultException(hql);
                    return all.get(0);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /** Native SQL runs on the host's database (standin.db.url): the result rows, one column as its value, more as an Object[]. */
    private javax.persistence.Query nativeQuery(String sql) {
        return (javax.persistence.Query) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {javax.persistence.Query.class}, (proxy, method, args) -> {
            // In this stub only getResultList runs; executeUpdate, setParameter and the other
            // Query methods throw UnsupportedOperationException. JPA native queries support them.
            if (!method.getName().equals("getResultList")) throw new UnsupportedOperationException("The stand-in native query runs getResultList only, not " + method.getName());
            // The native query opens its own connection as SA to the standin.db.url setting (an
            // in-memory HSQLDB database by default). It does not use the entity manager's
            // connection or transaction.
            try (Connection c = DriverManager.getConnection(standin.Settings.current().get("standin.db.url", "jdbc:hsqldb:mem:confluence"), "SA", "");
                 Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
                List<Object> rows = new ArrayList<>();
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) row[i] = rs.getObject(i + 1);
                    rows.add(columns == 1 ? row[0] : row);
                }
                return rows;
            }
        });
    }

    // toSql rewrites the HQL with text patterns, and it runs on a new HSQLDB copy of the site made
    // for each call. Entities and paths outside TABLES and PATHS reach SQL unchanged, unlike
    // Hibernate, which parses the full HQL against its mapping.
    private synchronized List<Tuple> run(String hql, Map<String, Object> parameters, int first, int max) {
        Map<Long, ContentPermission> permissionsById = new HashMap<>();
        String url = "jdbc:hsqldb:mem:standin-hql-" + UUID.randomUUID();
        try (Connection c = DriverManager.getConnection(url, "SA", "")) {
            snapshot(c, permissionsById);
            List<Object> values = new ArrayList<>();
            String sql = toSql(hql, parameters, values);
            try (PreparedStatement statement = c.prepareStatement(sql)) {
                for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, values.get(i));
                List<Tuple> tuples = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int row = 0;
                    while (rs.next()) {
                        if (row++ < first) continue;
                        if (tuples.size() >= max) break;
                        Map<String, Object> tuple = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            String label = meta.getColumnLabel(i);
                            Object value = rs.getObject(i);
                            if (label.toUpperCase(Locale.ROOT).startsWith("ENTITY_CP_")) {
                                label = label.substring("ENTITY_CP_".length());
                                value = value == null ? null : permissionsById.get(((Number) value).longValue());
                            }
                            tuple.put(label.toUpperCase(Locale.ROOT), value);
                        }
                        tuples.add(tuple(tuple));
                    }
                }
                return tuples;
            } finally {
                try (Statement s = c.createStatement()) {
                    s.execute("SHUTDOWN");
                }
            }
        } catch (SQLException e) {
            throw new javax.persistence.PersistenceException("Cannot run " + hql + ": " + e.getMessage(), e);
        }
    }

    /** The HQL as SQL over the snapshot tables; named parameters become "?" (a collection one "?" per element). */
    static String toSql(String hql, Map<String, Object> parameters, List<Object> values) {
        String sql = hql;
        // content.ancestors: one row per (content, ancestor); HQL's "join" is an inner join
        sql = Pattern.compile("(?i)(?:inner\\s+)?join\\s+(\\w+)\\.ancestors\\s+(?:as\\s+)?(\\w+)")
                .matcher(sql).replaceAll("INNER JOIN ANCESTORS $1_$2 ON $1_$2.CONTENTID = $1.ID INNER JOIN CONTENT $2 ON $2.ID = $1_$2.ANCESTORID");
        for (Map.Entry<String, String> table : TABLES.entrySet()) {
            sql = sql.replaceAll("\\b" + table.getKey() + "\\b(?=\\s+\\w)", table.getValue());
        }
        for (String[] path : PATHS) {
            sql = sql.replaceAll("(\\b\\w+)\\." + Pattern.quote(path[0]) + "\\b", "$1." + path[1]);
        }
        // a selected ContentPermission entity: its id, mapped back to the object afterwards
        Matcher entities = Pattern.compile("(?i)\\bCP\\s+(\\w+)").matcher(sql);
        while (entities.find()) {
            String alias = entities.group(1);
            sql = sql.replaceAll("(?i)(select\\s+(?:distinct\\s+)?|,\\s*)" + alias + "\\s+as\\s+(\\w+)", "$1" + alias + ".ID AS ENTITY_CP_$2");
        }
        StringBuffer out = new StringBuffer();
        Matcher named = Pattern.compile(":(\\w+)").matcher(sql);
        while (named.find()) {
            Object value = parameters.get(named.group(1));
            if (value instanceof Collection) {
                List<String> marks = new ArrayList<>();
                for (Object v : (Collection<?>) value) {
                    marks.add("?");
                    values.add(v);
                }
                named.appendReplacement(out, marks.isEmpty() ? "NULL" : String.join(",", marks));
            } else {
                values.add(value);
                named.appendReplacement(out, "?");
            }
        }
        named.appendTail(out);
        return out.toString();
    }

    private void snapshot(Connection c, Map<Long, ContentPermission> permissionsById) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE SPACES (ID BIGINT, KEY_ VARCHAR(255), NAME_ VARCHAR(255), SPACESTATUS VARCHAR(50))");
            s.execute("CREATE TABLE CONTENT (ID BIGINT, TITLE VARCHAR(1000), SPACEID BIGINT, CONTENTSTATUS VARCHAR(50),"
                    + " ORIGINALVERSIONID BIGINT, TYPE_ VARCHAR(50), PARENTID BIGINT)");
            s.execute("CREATE VIEW PAGES AS SELECT * FROM CONTENT WHERE TYPE_ = 'page'");
            s.execute("CREATE TABLE ANCESTORS (CONTENTID BIGINT, ANCESTORID BIGINT)");
            s.execute("CREATE TABLE PROPS (ENTITYID BIGINT, KEY_ VARCHAR(1000), STRINGVAL VARCHAR(255), TEXTVAL LONGVARCHAR, TYPE_ INTEGER)");
            s.execute("CREATE TABLE CPS (ID BIGINT, TYPE_ VARCHAR(50), OWNINGCONTENTID BIGINT)");
            s.execute("CREATE TABLE CP (ID BIGINT, TYPE_ VARCHAR(50), OWNINGSETID BIGINT, GROUPNAME VARCHAR(255), USERNAME VARCHAR(255))");
        }
        try (PreparedStatement space = c.prepareStatement("INSERT INTO SPACES VALUES (?, ?, ?, ?)")) {
            for (Space s : site.spaces()) {
                space.setLong(1, s.getId());
                space.setString(2, s.getKey());
                space.setString(3, s.getName());
                space.setString(4, s.getSpaceStatus() == null ? null : s.getSpaceStatus().name());
                space.executeUpdate();
            }
        }
        AtomicLong ids = new AtomicLong();
        try (PreparedStatement content = c.prepareStatement("INSERT INTO CONTENT VALUES (?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement ancestor = c.prepareStatement("INSERT INTO ANCESTORS VALUES (?, ?)");
             PreparedStatement property = c.prepareStatement("INSERT INTO PROPS VALUES (?, ?, ?, ?, ?)");
             PreparedStatement set = c.prepareStatement("INSERT INTO CPS VALUES (?, ?, ?)");
             PreparedStatement permission = c.prepareStatement("INSERT INTO CP VALUES (?, ?, ?, ?, ?)")) {
            for (ContentEntityObject ceo : site.all(ContentEntityObject.class)) {
                Space space = ceo instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) ceo).getSpace() : null;
                content.setLong(1, ceo.getId());
                content.setString(2, ceo.getTitle());
                content.setObject(3, space == null ? null : space.getId());
                content.setString(4, ceo.getContentStatus());
                content.setObject(5, ceo.getOriginalVersionId());
                content.setString(6, ceo.getType());
                content.setObject(7, ceo instanceof Page ? ((Page) ceo).getParentId() : null);
                content.executeUpdate();
                if (ceo instanceof Page) {
                    for (Page a : ((Page) ceo).getAncestors()) {
                        ancestor.setLong(1, ceo.getId());
                        ancestor.setLong(2, a.getId());
                        ancestor.executeUpdate();
                    }
                }
                // both the content properties and the content's property set are rows of the one property table
                Map<String, Object[]> rows = new java.util.LinkedHashMap<>();
                for (Map.Entry<String, String> p : contentPropertyManager.getAllProperties(ceo.getId()).entrySet()) {
                    // the property set's value types: 5 string (up to 255 characters), 6 text
                    rows.put(p.getKey(), new Object[] {p.getValue(), p.getValue() != null && p.getValue().length() <= 255 ? 5 : 6});
                }
                com.opensymphony.module.propertyset.PropertySet propertySet = propertySetManager.getPropertySet(ceo);
                for (Object key : propertySet.getKeys()) {
                    // text values (PropertySet.TEXT) are read as text: getAsActualType does not answer them
                    Object value = propertySet.getType((String) key) == com.opensymphony.module.propertyset.PropertySet.TEXT
                            ? propertySet.getText((String) key) : propertySet.getAsActualType((String) key);
                    if (value != null) rows.put((String) key, new Object[] {String.valueOf(value), propertySet.getType((String) key)});
                }
                for (Map.Entry<String, Object[]> p : rows.entrySet()) {
                    String value = (String) p.getValue()[0];
                    property.setLong(1, ceo.getId());
                    property.setString(2, p.getKey());
                    property.setString(3, value != null && value.length() <= 255 ? value : null);
                    property.setString(4, value);
                    property.setInt(5, (Integer) p.getValue()[1]);
                    property.executeUpdate();
                }
                for (ContentPermissionSet permissions : ceo.getContentPermissionSets()) {
                    long setId = ids.incrementAndGet();
                    set.setLong(1, setId);
                    set.setString(2, permissions.getType());
                    set.setLong(3, ceo.getId());
                    set.executeUpdate();
                    for (ContentPermission p : permissions) {
                        long id = ids.incrementAndGet();
                        permissionsById.put(id, p);
                        permission.setLong(1, id);
                        permission.setString(2, p.getType());
                        permission.setLong(3, setId);
                        permission.setString(4, p.getGroupName());
                        permission.setString(5, p.getUserSubject() == null ? null : p.getUserSubject().getName());
                        permission.executeUpdate();
                    }
                }
            }
        }
    }

    private static Tuple tuple(Map<String, Object> values) {
        List<Object> positional = new ArrayList<>(values.values());
        return (Tuple) Proxy.newProxyInstance(DefaultEntityManagerProvider.class.getClassLoader(), new Class<?>[] {Tuple.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "get":
                    // In this stub an index past the end throws IndexOutOfBoundsException, and the
                    // typed get ignores its type argument. JPA's Tuple throws
                    // IllegalArgumentException for both. getElements throws
                    // UnsupportedOperationException.
                    if (args[0] instanceof Integer) return positional.get((Integer) args[0]);
                    String alias = ((String) args[0]).toUpperCase(Locale.ROOT);
                    if (!values.containsKey(alias)) throw new IllegalArgumentException("No tuple element " + args[0]);
                    return values.get(alias);
                case "toArray":
                    return positional.toArray();
                case "toString":
                    return values.toString();
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
