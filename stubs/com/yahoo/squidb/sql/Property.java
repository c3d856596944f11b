// Stands in for SquiDB's Property and its typed subclasses: a model column that builds criteria and orders.
package com.yahoo.squidb.sql;

public class Property {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Order desc() {
        return new Order(name + " DESC");
    }

    public static class StringProperty extends Property {
        public StringProperty(String name) {
            super(name);
        }

        public Criterion eqCaseInsensitive(String value) {
            return value == null ? new Criterion(getName() + " IS NULL")
                    : new Criterion(getName() + " = ? COLLATE NOCASE", value);
        }
    }

    public static class LongProperty extends Property {
        public LongProperty(String name) {
            super(name);
        }
    }

    public static class IntegerProperty extends Property {
        public IntegerProperty(String name) {
            super(name);
        }

        public Criterion eq(int value) {
            return new Criterion(getName() + " = ?", String.valueOf(value));
        }
    }
}
