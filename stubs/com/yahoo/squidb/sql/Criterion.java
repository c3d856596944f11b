// Stands in for SquiDB's Criterion: a WHERE clause with its values bound as parameters.
package com.yahoo.squidb.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Criterion {
    final String sql;
    final List<String> args;

    Criterion(String sql, String... args) {
        this(sql, Arrays.asList(args));
    }

    private Criterion(String sql, List<String> args) {
        this.sql = sql;
        this.args = args;
    }

    public Criterion and(Criterion other) {
        List<String> all = new ArrayList<>(args);
        all.addAll(other.args);
        return new Criterion("(" + sql + ") AND (" + other.sql + ")", all);
    }

    public String getSql() {
        return sql;
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
