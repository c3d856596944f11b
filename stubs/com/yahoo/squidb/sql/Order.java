// Stands in for SquiDB's Order: one ORDER BY term.
package com.yahoo.squidb.sql;

public class Order {
    final String sql;

    Order(String sql) {
        this.sql = sql;
    }
}
