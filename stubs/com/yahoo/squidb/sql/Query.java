// Stands in for SquiDB's Query: SELECT DISTINCT * over one table, with where, order and limit.
package com.yahoo.squidb.sql;

public class Query {
    private Table table;
    private Criterion where;
    private String orderBy = "";
    private String limit = "";

    public static Query selectDistinct() {
        return new Query();
    }

    public Query from(Table table) {
        this.table = table;
        return this;
    }

    public Query where(Criterion where) {
        // A second call replaces the earlier WHERE clause in this stub. Real SquiDB keeps each
        // criterion and joins them with AND.
        this.where = where;
        return this;
    }

    public Query orderBy(Order... orders) {
        StringBuilder sql = new StringBuilder();
        for (Order order : orders) {
            sql.append(sql.length() == 0 ? " ORDER BY " : ", ").append(order.sql);
        }
        orderBy = sql.toString();
        return this;
    }

    public Query limit(int limit) {
        this.limit = " LIMIT " + limit;
        return this;
    }

    public String toSql() {
        return "SELECT DISTINCT * FROM " + table.getName() + (where == null ? "" : " WHERE " + where.sql) + orderBy + limit;
    }

    public String[] getArgs() {
        return where == null ? new String[0] : where.getArgs();
    }
}
