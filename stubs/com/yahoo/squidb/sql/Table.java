// Stands in for SquiDB's Table (com.yahoo.squidb, no registry serves it): the name of a model's table.
package com.yahoo.squidb.sql;

public class Table {
    private final String name;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
