package org.torverio.datawrapper;

import java.io.Serializable;

/**
 * One argument of a select or update: a predicate, an ordering, a selected column or a table
 * that only joins the sentence.
 */
public class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    final Table table;
    final Column<?> column;
    // null: names the column (or table) only; "ASC": ordering; otherwise a comparison
    final String operator;
    // rendered SQL value or the Column<?> compared with
    final Object right;

    Condition(Table table, Column<?> column, String operator, Object right) {
        this.table = table;
        this.column = column;
        this.operator = operator;
        this.right = right;
    }

    public Condition setSelectable(boolean selectable) {
        column.setSelectable(selectable);
        return this;
    }

    public Condition setColumnAlias(String alias) {
        column.setAlias(alias);
        return this;
    }

    boolean isOrder() {
        return "ASC".equals(operator);
    }

    boolean isPredicate() {
        return operator != null && !isOrder();
    }

    String toSql() {
        return column + " " + operator + (isOrder() ? "" : " " + right);
    }
}
