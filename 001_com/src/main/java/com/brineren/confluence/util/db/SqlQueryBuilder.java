/*
 * Builds SQL strings for a table-existence check and a single-table select, adjusted to the
 * database product. A Builder collects the product string, an identifier formatter, the table, one
 * equality filter, the order column, the sort direction, a limit and a field list. build() copies
 * these into a new instance. Its two query methods branch on substrings of the product string:
 * oracle, mysql, sqlserver, postgres or h2.
 */
package com.brineren.confluence.util.db;

import com.atlassian.core.util.PairType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryBuilder {

    private static final Logger log = LoggerFactory.getLogger(SqlQueryBuilder.class);

    public static final String ORACLE_DATABASE_ENGINE = "oracle";
    public static final String MYSQL_DATABASE_ENGINE = "mysql";
    public static final String SQL_SERVER_DATABASE_ENGINE = "sqlserver";
    public static final String POSTGRES_DATABASE_ENGINE = "postgres";
    public static final String H2_DATABASE_ENGINE = "h2";
    /**
     * Direction value that callers can pass to addSort; it is appended verbatim after the ORDER BY
     * column.
     */
    public static final String ORDER_DESC = "DESC";

    private String databaseProduct;
    private String table;
    private PairType filter;
    private String sort;
    private String order;
    private Integer limit;
    /**
     * Applied to the table, the filter column, the order column and the TABLES view name, but
     * never to the filter value or the sort direction.
     */
    private UnaryOperator<String> format;
    /**
     * An empty list means SELECT *. The instance receives the Builder's own list reference.
     */
    private List<String> fields;

    private SqlQueryBuilder() {
    }

    public static class Builder {

        private final String databaseProduct;
        private String table;
        private PairType filter;
        private String sort;
        private String order;
        private Integer limit;
        private final UnaryOperator<String> format;
        private final List<String> fields;

        public Builder(String databaseProduct, UnaryOperator<String> format) {
            this.databaseProduct = databaseProduct;
            this.format = format;
            this.fields = new ArrayList<>();
        }

        public Builder withFilter(PairType filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Goes through setTable, so the stored name depends on the product passed to the
         * constructor.
         */
        public Builder addTable(String table) {
            setTable(table);
            return this;
        }

        /**
         * The order value is the ORDER BY column; the direction comes from addSort.
         */
        public Builder addOrder(String order) {
            this.order = order;
            return this;
        }

        public Builder addSort(String sort) {
            this.sort = sort;
            return this;
        }

        public Builder addLimit(Integer limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Fields are joined with commas in insertion order, and duplicates are kept.
         */
        public Builder addField(String field) {
            fields.add(field);
            return this;
        }

        /**
         * Instances built from the same Builder share one fields list, so a later addField shows
         * up in all of them.
         */
        public SqlQueryBuilder build() {
            SqlQueryBuilder sqlQueryBuilder = new SqlQueryBuilder();
            sqlQueryBuilder.databaseProduct = this.databaseProduct;
            sqlQueryBuilder.filter = this.filter;
            sqlQueryBuilder.order = this.order;
            sqlQueryBuilder.sort = this.sort;
            sqlQueryBuilder.table = this.table;
            sqlQueryBuilder.limit = this.limit;
            sqlQueryBuilder.format = this.format;
            sqlQueryBuilder.fields = this.fields;
            return sqlQueryBuilder;
        }

        // PostgreSQL stores unquoted identifiers in lower case
        private void setTable(String table) {
            // When the product is null, the table field is not assigned and stays at its previous
            // value.
            if (this.databaseProduct != null) {
                if (this.databaseProduct.contains(POSTGRES_DATABASE_ENGINE))
                    this.table = table.toLowerCase();
                else
                    this.table = table;
            }
        }
    }

    /**
     * Oracle queries ALL_TABLES; other products query INFORMATION_SCHEMA, with the formatted
     * TABLES name filling the %s placeholder. The Oracle string has no placeholder, so
     * String.format ignores that argument there. The table name is used as stored, for example
     * lower-cased for PostgreSQL.
     */
    public String existTableQuery() {
        String selectQuery;
        if (this.databaseProduct.contains(ORACLE_DATABASE_ENGINE)) {
            selectQuery = "SELECT TABLE_NAME FROM ALL_TABLES where TABLE_NAME='" + this.table + "'";
        } else {
            selectQuery = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.%s where TABLE_NAME='" + this.table + "'";
        }
        String query = String.format(selectQuery, this.format.apply("TABLES"));
        log.info("Driver name: {}, Query{}", this.databaseProduct, query);
        return query;
    }

    public String selectQuery() {
        StringBuilder query = new StringBuilder();
        String fieldList = "*";
        if (!this.fields.isEmpty()) {
            fieldList = this.fields.stream().collect(Collectors.joining(","));
        }
        if (this.limit != null) {
            // SQL Server takes the limit as TOP n right after SELECT, while the other products
            // handle it further down.
            if (this.databaseProduct.contains(SQL_SERVER_DATABASE_ENGINE))
                query.append("SELECT TOP " + this.limit + " " + fieldList + " FROM ");
            else
                query.append("SELECT " + fieldList + " FROM ");
        } else {
            query.append("SELECT " + fieldList + " FROM ");
        }
        query.append(this.format.apply(this.table))
                .append(" ");
        // Only one equality condition is supported, and single quotes in the value are doubled, so
        // it's becomes 'it''s'.
        if (this.filter != null) {
            query.append(" WHERE ")
                    .append(this.format.apply(this.filter.getKey().toString()))
                    .append(" = '" + this.filter.getValue().toString().replace("'", "''") + "' ");
        }



        // The sort direction is appended only when an order column is set; a sort without an order
        // is ignored.
        if (this.order != null) {
            query.append("ORDER BY ")
                    .append(this.format.apply(this.order))
                    .append(" ");
            if (this.sort != null) {
                query.append(this.sort)
                        .append(" ");

            }
        }
        // MySQL, PostgreSQL and H2 get a trailing LIMIT. For example, postgres with table Foo,
        // fields ID and TITLE, limit 5 and an identity formatter gives SELECT ID,TITLE FROM foo
        // LIMIT 5. A product that matches none of the limit branches gets no row limit.
        if (this.limit != null && (this.databaseProduct.contains(MYSQL_DATABASE_ENGINE) || this.databaseProduct.contains(POSTGRES_DATABASE_ENGINE) || this.databaseProduct.contains(H2_DATABASE_ENGINE))) {
            String limitClause = "LIMIT " + this.limit;
            query.append(limitClause).append(" ");
        }
        // Oracle has no LIMIT clause: wrap the query and filter on ROWNUM
        if (this.limit != null && this.databaseProduct.contains(ORACLE_DATABASE_ENGINE)) {
            // With limit 3 and no fields on table T, this gives SELECT * FROM (SELECT * FROM T )
            // WHERE ROWNUM <= 3, so any ORDER BY runs inside before rows are cut.
            String mainQuery = "SELECT " + fieldList + " FROM (";
            query.insert(0, mainQuery);
            query.append(") WHERE ROWNUM <= " + this.limit);
        }
        log.info("Driver name: {}, Query: {}", this.databaseProduct, query);
        return query.toString();
    }
}
