package org.torverio.datawrapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One column of a Table. Instances are created and named by the Table constructor; T is the
 * Java type of the value.
 */
public class Column<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<Class<?>, String> SQL_TYPES = Map.of(Integer.class, "INT", Short.class, "SMALLINT",
            BigDecimal.class, "DECIMAL", Timestamp.class, "TIMESTAMP", Date.class, "DATE", Time.class, "TIME");

    Table table;
    String name;
    Class<?> valueClass = String.class;
    String logicalName;
    String comment;
    T value;
    boolean assigned;
    boolean selectable = true;
    boolean primaryKey;
    boolean autoIncrement;
    boolean margeTarget = true;
    boolean includeMd5;
    private boolean allowNull = true;
    private int length;
    private int scale = -1;
    private String defaultValue;
    private String alias = "";
    private int visibleType = 1;
    // target table class -> target column name (null: same name, else the first primary key)
    final LinkedHashMap<Class<? extends Table>, String> relations = new LinkedHashMap<>();

    public Column<T> setLength(int length) {
        this.length = length;
        return this;
    }

    public Column<T> setLength(int precision, int scale) {
        this.scale = scale;
        return setLength(precision);
    }

    public int getLength() {
        return length;
    }

    public Column<T> setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
        return this;
    }

    public Column<T> setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public Column<T> setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
        return this;
    }

    /**
     * @param value SQL text; quoted here unless it is quoted, numeric or a keyword
     */
    public Column<T> setDefault(String value) {
        this.defaultValue = value;
        return this;
    }

    public Column<T> setInculdeMd5(boolean include) {
        this.includeMd5 = include;
        return this;
    }

    /**
     * Joins this column to the column of the same name in table t, else to t's first primary key.
     */
    public Column<T> addRelationWith(Class<? extends Table> t) {
        relations.put(t, null);
        return this;
    }

    /**
     * Joins this column to the column of t named like c.
     */
    public Column<T> addRelationWith(Class<? extends Table> t, Column<?> c) {
        relations.put(t, c.getName());
        return this;
    }

    public Column<T> setValue(T value) {
        this.value = value;
        this.assigned = true;
        return this;
    }

    public T getValue() {
        return value;
    }

    /**
     * Reads this column from the current row, by its alias when the result has that label.
     */
    @SuppressWarnings("unchecked")
    public T of(ResultSet rs) throws SQLException {
        String label = name;
        if (hasAlias()) {
            try {
                rs.findColumn(alias);
                label = alias;
            } catch (SQLException ex) {
                // not aliased in this result: read by name
            }
        }
        if (valueClass == char[].class) {
            String s = rs.getString(label);
            return s == null ? null : (T) s.toCharArray();
        }
        return (T) rs.getObject(label, valueClass);
    }

    public String getName() {
        return name;
    }

    public Column<T> setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return !alias.isEmpty();
    }

    /**
     * Sets whether the column is part of the select list and returns a condition that only names it.
     */
    public Condition setSelectable(boolean selectable) {
        this.selectable = selectable;
        return new Condition(table, this, null, null);
    }

    /**
     * @param value SQL value; quoted for character columns, used verbatim otherwise ("" is NULL)
     */
    public Condition sameValueOf(String value) {
        String sql;
        if (value == null || (value.isEmpty() && !isCharacter())) {
            sql = "NULL";
        } else {
            sql = isCharacter() ? quote(value) : value;
        }
        return new Condition(table, this, "=", sql);
    }

    public Condition sameValueOf(int value) {
        return sameValueOf(String.valueOf(value));
    }

    public Condition sameValueOf(Column<?> column) {
        return new Condition(table, this, "=", column);
    }

    public Condition differentValueOf(Column<?> column) {
        return new Condition(table, this, "<>", column);
    }

    public Condition greater(Column<?> column) {
        return new Condition(table, this, ">", column);
    }

    public Condition like(String pattern) {
        return new Condition(table, this, "LIKE", quote(pattern));
    }

    public Condition asc() {
        return new Condition(table, this, "ASC", null);
    }

    /**
     * @param type 0 label, 1 text, 2 check box, 3 password, 99 hidden
     */
    public Column<T> setVisibleType(int type) {
        this.visibleType = type;
        return this;
    }

    public int getVisibleType() {
        return visibleType;
    }

    /**
     * @param target false leaves the column out of merge() without arguments
     */
    public Column<T> setMargeTarget(boolean target) {
        this.margeTarget = target;
        return this;
    }

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * The qualified SQL reference of the column, e.g. "USER"."USER_ID".
     */
    @Override
    public String toString() {
        return (table == null ? "" : Table.quote(table.qualifier()) + ".") + Table.quote(name);
    }

    boolean isCharacter() {
        return valueClass == String.class || valueClass == char[].class;
    }

    /**
     * The value to write: char[] as String, "" in a non-character column as null.
     */
    Object sqlValue() {
        if (value instanceof char[] chars) {
            return new String(chars);
        }
        return "".equals(value) && !isCharacter() ? null : value;
    }

    /**
     * The column definition for CREATE/ALTER TABLE.
     */
    String definition(boolean inlineKey) {
        String sql = Table.quote(name) + " " + sqlType();
        if (defaultValue != null) {
            boolean verbatim = defaultValue.startsWith("'") || defaultValue.matches("-?[0-9.]+|[A-Z_]+(\\(.*\\))?");
            sql += " DEFAULT " + (verbatim ? defaultValue : quote(defaultValue));
        }
        return sql + (allowNull ? "" : " NOT NULL") + (autoIncrement ? " AUTO_INCREMENT" : "")
                + (inlineKey ? " PRIMARY KEY" : "");
    }

    /**
     * The SQL data type, e.g. VARCHAR(256).
     */
    String sqlType() {
        String type = SQL_TYPES.getOrDefault(valueClass, "VARCHAR");
        if (length > 0 && (isCharacter() || valueClass == BigDecimal.class)) {
            type += "(" + length + (scale >= 0 ? "," + scale : "") + ")";
        }
        return type;
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
