/*
 * Maps a subclass onto one database table. The constructor builds the Column list by reflection
 * and defineColumns() configures it. The other methods render SQL from that list and run it
 * through the Jdbc of the supplier. Values are written by assigning columns with setValue and then
 * calling insert, merge or update, which bind them as parameters and clear the assigned marks only
 * after success. Selects are built from Condition objects and joined through the relations
 * declared on columns. A supplier must be set, by setJdbcSupplier or alterOrCreateTable, before
 * any database call.
 */
package org.torverio.datawrapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;

/**
 * A database table. Subclasses declare public Column fields, which the constructor creates, names
 * in UPPER_SNAKE and adds in declaration order before calling defineColumns().
 */
public abstract class Table extends ArrayList<Column> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is lost on serialization; jdbc() then falls back to serialSupplier.
     */
    private transient IJdbcSupplier supplier;
    // the same supplier, kept only when it can be serialized with the table
    private IJdbcSupplier serialSupplier;
    /**
     * Empty means no alias; qualifier(), FROM and UPDATE then use the SQL table name.
     */
    private String alias = "";

    /**
     * Runs before the subclass's own field initializers, so a column field with an initializer
     * would be overwritten after this constructor and no longer match the list entry.
     */
    public Table() {
        List<Class<?>> classes = new ArrayList<>();
        // Prepends each class, so superclass columns come before subclass columns.
        for (Class<?> c = getClass(); c != Table.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || !Column.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // Instantiates the field's declared type, so a field typed IncrementalKey or
                    // CurrentTimestamp gets that subclass and its settings.
                    Column<?> column = (Column<?>) field.getType().getDeclaredConstructor().newInstance();
                    column.table = this;
                    column.name = toSqlName(field.getName());
                    // A Column<Integer> field yields Integer; a non-generic subclass field such as
                    // CurrentTimestamp keeps the class its constructor set.
                    if (field.getGenericType() instanceof ParameterizedType type
                            && type.getActualTypeArguments()[0] instanceof Class<?> valueClass) {
                        column.valueClass = valueClass;
                    }
                    LogicalName logicalName = field.getAnnotation(LogicalName.class);
                    column.logicalName = logicalName == null ? null : logicalName.value();
                    Comment comment = field.getAnnotation(Comment.class);
                    column.comment = comment == null ? null : comment.value();
                    field.set(this, column);
                    add(column);
                } catch (ReflectiveOperationException ex) {
                    // A type without a usable no-argument constructor is logged and skipped,
                    // leaving that field null and out of the list.
                    Logger.getLogger(Table.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Called last, so every created column exists when the subclass configures it; the
        // subclass constructor body has not yet run.
        defineColumns();
    }

    /**
     * Sets lengths, keys, defaults and relations of the columns, which already exist.
     */
    public abstract void defineColumns();

    public void setJdbcSupplier(IJdbcSupplier supplier) {
        this.supplier = supplier;
        // After deserialization jdbc() works only if the supplier was Serializable or a new one is
        // set.
        this.serialSupplier = supplier instanceof Serializable ? supplier : null;
    }

    /**
     * Sets the table alias used as qualifier in sentences.
     */
    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    /**
     * Uses the @LogicalName of each column field as its alias.
     */
    public void setAliasFromLogicalName(String language) {
        for (Column<?> column : this) {
            if (column.logicalName != null) {
                column.setAlias(column.logicalName);
            }
        }
    }

    /**
     * Matches the SQL name, e.g. "TABLE_NAME", not the field name; returns null when none matches.
     */
    public Column get(String name) {
        for (Column<?> column : this) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public boolean isMyColumn(String name) {
        return get(name) != null;
    }

    public void selectAllColumn() {
        for (Column<?> column : this) {
            column.selectable = true;
        }
    }

    public void unselectAllColumn() {
        for (Column<?> column : this) {
            column.selectable = false;
        }
    }

    /**
     * Marks the columns unassigned; their values stay readable.
     */
    public void clearValues() {
        // Values stay, so they can still be read or digested; only the marks that decide what
        // update and no-argument insert or merge write are reset.
        for (Column<?> column : this) {
            column.assigned = false;
        }
    }

    /**
     * A condition that adds this table to a select, joined by its relations.
     */
    public Condition useJoinPath() {
        // With no column and operator, it only adds the table to FROM and to the relation joins.
        return new Condition(this, null, null, null);
    }

    public String getCreateSentence() {
        List<String> keys = new ArrayList<>();
        Column<?> inlineKey = null;
        for (Column<?> column : this) {
            if (column.primaryKey) {
                keys.add(quote(column.name));
                inlineKey = column;
            }
        }
        // The size test comes first, so inlineKey is dereferenced only when exactly one key
        // exists. E.g. a lone IncrementalKey gets PRIMARY KEY inline, while ColumnInfo's two keys
        // give a trailing PRIMARY KEY("TABLE_NAME", "COLUMN_NAME").
        if (keys.size() != 1 || !inlineKey.autoIncrement) {
            inlineKey = null;
        }
        List<String> definitions = new ArrayList<>();
        for (Column<?> column : this) {
            definitions.add(column.definition(column == inlineKey));
        }
        if (!keys.isEmpty() && inlineKey == null) {
            definitions.add("PRIMARY KEY(" + String.join(", ", keys) + ")");
        }
        return "CREATE TABLE IF NOT EXISTS " + quote(getSqlName()) + " (" + String.join(", ", definitions) + ")";
    }

    /**
     * Creates the table, or adds the missing columns of an existing one. The supplier is kept for
     * later calls.
     */
    public void alterOrCreateTable(IJdbcSupplier supplier) {
        setJdbcSupplier(supplier);
        if (!isExist()) {
            createTable();
            return;
        }
        for (Column<?> column : this) {
            // One ADD COLUMN IF NOT EXISTS per column, without the inline key; existing columns
            // are not altered, and a failing statement is only logged, so the rest still run.
            jdbc().execute("ALTER TABLE " + quote(getSqlName()) + " ADD COLUMN IF NOT EXISTS " + column.definition(false));
        }
    }

    public void createTable() {
        jdbc().execute(getCreateSentence());
    }

    public boolean isExist() {
        return jdbc().isExistTable(getSqlName());
    }

    public void truncate() {
        jdbc().execute("TRUNCATE TABLE " + quote(getSqlName()));
    }

    /**
     * @return the result, or null on error (logged)
     */
    public ResultSet select(Condition... conditions) {
        try {
            // Closing the returned result also closes its statement.
            return jdbc().select(getSelectSentence(conditions));
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(Table.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Builds the select over this table and the tables named by the conditions, joined by their
     * relations. The select list is the selectable columns of the conditions, then this table's
     * other selectable columns.
     */
    public String getSelectSentence(Condition... conditions) throws TorverioDatabaseException {
        List<Table> tables = new ArrayList<>();
        List<Column<?>> selected = new ArrayList<>();
        List<String> predicates = new ArrayList<>();
        List<String> order = new ArrayList<>();
        // This table is added first, so it always opens the FROM list.
        addTable(tables, this);
        for (Condition condition : conditions) {
            // Both the condition's table and a compared column's table join FROM; addTable throws
            // if two different objects share a qualifier.
            addTable(tables, condition.table);
            if (condition.right instanceof Column<?> right) {
                addTable(tables, right.table);
            }
            // Condition columns lead the select list, in argument order and each once;
            // setSelectable(false) still adds its table but not its column.
            if (condition.column != null && condition.column.selectable && !selected.contains(condition.column)) {
                selected.add(condition.column);
            }
            if (condition.isPredicate()) {
                predicates.add(condition.toSql());
            } else if (condition.isOrder()) {
                order.add(condition.toSql());
            }
        }
        // Columns of other tables are selected only when a condition names them.
        for (Column<?> column : this) {
            if (column.selectable && !selected.contains(column)) {
                selected.add(column);
            }
        }
        List<String> from = new ArrayList<>();
        // A set, so a join found from both sides or a repeated predicate is written once.
        LinkedHashSet<String> where = new LinkedHashSet<>();
        for (Table table : tables) {
            from.add(quote(table.getSqlName()) + (table.alias.isEmpty() ? "" : " " + quote(table.alias)));
            for (Column<?> column : table) {
                for (var relation : column.relations.entrySet()) {
                    for (Table other : tables) {
                        // A relation applies only to another table in the list that is an instance
                        // of the related class; a null target means no join.
                        Column<?> target = other == table || !relation.getKey().isInstance(other) ? null
                                : other.target(column, relation.getValue());
                        if (target != null) {
                            // Ordering the sides by string comparison makes a relation declared on
                            // both tables render identically, e.g. "A"."ID" = "B"."ID", so the set
                            // keeps one copy.
                            String a = column.toString(), b = target.toString();
                            where.add(a.compareTo(b) < 0 ? a + " = " + b : b + " = " + a);
                        }
                    }
                }
            }
        }
        where.addAll(predicates);
        List<String> items = new ArrayList<>();
        for (Column<?> column : selected) {
            items.add(column + (column.hasAlias() ? " AS " + quote(column.getAlias()) : ""));
        }
        // With no selectable column the list falls back to qualifier.*; tables are comma-joined,
        // with joins ahead of predicates in WHERE.
        return "SELECT " + (items.isEmpty() ? quote(qualifier()) + ".*" : String.join(", ", items))
                + " FROM " + String.join(", ", from)
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where))
                + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order));
    }

    /**
     * The number of rows the select returns.
     */
    public int getCount(Condition... conditions) throws TorverioDatabaseException {
        // Wrapping the full select as a subquery counts exactly the rows select returns.
        String sql = "SELECT COUNT(*) FROM (" + getSelectSentence(conditions) + ")";
        try (Statement statement = jdbc().getConnection().createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new TorverioDatabaseException(sql, ex);
        }
    }

    /**
     * Same as getCount, 0 on error (logged).
     */
    public int getSelectCount(Condition... conditions) {
        try {
            return getCount(conditions);
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(Table.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    /**
     * Inserts the given columns that have a value, or without arguments the assigned columns. An
     * unassigned MD5Column gets the digest of the columns included in it.
     */
    public void insert(Column<?>... columns) {
        List<Column<?>> values = valued(columns, false);
        for (Column<?> column : this) {
            // Any unassigned MD5Column is filled even when not passed as an argument.
            if (column instanceof MD5Column md5 && !values.contains(md5) && !md5.assigned) {
                md5.setValue(digest());
                values.add(md5);
            }
        }
        write("INSERT INTO", values, "");
    }

    /**
     * Merges the given columns that have a value, or without arguments the assigned merge targets.
     * A row missing a primary key value is inserted.
     */
    public void merge(Column<?>... columns) {
        // margeTarget matters only when no columns are passed.
        List<Column<?>> values = valued(columns, true);
        List<String> keys = new ArrayList<>();
        boolean complete = true;
        for (Column<?> column : this) {
            if (column.primaryKey) {
                keys.add(quote(column.name));
                // A key counts only if it is in the written list, that is, it has a non-null
                // value.
                complete &= values.contains(column);
            }
        }
        // E.g. a row whose IncrementalKey is unset is inserted, so the database assigns the id; a
        // table without keys stays complete and merges with no KEY clause.
        if (!complete) {
            write("INSERT INTO", values, "");
        } else {
            write("MERGE INTO", values, keys.isEmpty() ? "" : " KEY(" + String.join(", ", keys) + ")");
        }
    }

    /**
     * Sets the assigned columns on the rows matching the conditions, which must name only this
     * table.
     */
    public void update(Condition... conditions) throws TorverioDatabaseException {
        List<String> sets = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // Unlike insert, assigned columns whose value is null are bound too, so they are set to
        // NULL.
        for (Column<?> column : this) {
            if (column.assigned) {
                sets.add(quote(column.name) + " = ?");
                values.add(column.sqlValue());
            }
        }
        List<String> where = new ArrayList<>();
        for (Condition condition : conditions) {
            // Every condition, and any compared column, must belong to this same object; otherwise
            // it throws before any SQL is sent. Conditions that are not predicates are accepted
            // and ignored.
            if (condition.table != this || (condition.right instanceof Column<?> right && right.table != this)) {
                throw new TorverioDatabaseException("The condition names another table: " + condition.column);
            }
            if (condition.isPredicate()) {
                where.add(condition.toSql());
            }
        }
        if (sets.isEmpty()) {
            throw new TorverioDatabaseException("No column is assigned: " + getSqlName());
        }
        // The alias follows the table name so that qualified predicates resolve; with no predicate
        // every row is updated.
        String sql = "UPDATE " + quote(getSqlName()) + (alias.isEmpty() ? "" : " " + quote(alias))
                + " SET " + String.join(", ", sets) + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
        try {
            run(sql, values);
        } catch (SQLException ex) {
            throw new TorverioDatabaseException(sql, ex);
        }
    }

    private void write(String verb, List<Column<?>> columns, String key) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Column<?> column : columns) {
            names.add(quote(column.name));
            values.add(column.sqlValue());
        }
        // E.g. two columns give INSERT INTO "T"("A", "B") VALUES(?, ?); values are bound, never
        // spliced into the text.
        String sql = verb + " " + quote(getSqlName()) + "(" + String.join(", ", names) + ")" + key
                + " VALUES(" + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        try {
            run(sql, values);
        } catch (SQLException ex) {
            // Logged, not thrown; run() then skips clearValues, so the assignments remain.
            Logger.getLogger(Table.class.getName()).log(Level.SEVERE, sql, ex);
        }
    }

    private void run(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = jdbc().getConnection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        }
        // Reached only after executeUpdate succeeds.
        clearValues();
    }

    /**
     * The given columns with a value, or without any the assigned ones (only merge targets when
     * merging).
     */
    private List<Column<?>> valued(Column<?>[] columns, boolean merging) {
        List<Column<?>> rvalue = new ArrayList<>();
        for (Column<?> column : columns.length > 0 ? List.of(columns) : this) {
            // With arguments, every given column counts whether assigned or not; either way a null
            // SQL value excludes it.
            boolean chosen = columns.length > 0 || (column.assigned && (column.margeTarget || !merging));
            if (chosen && column.sqlValue() != null) {
                rvalue.add(column);
            }
        }
        return rvalue;
    }

    private String digest() {
        StringBuilder text = new StringBuilder();
        for (Column<?> column : this) {
            if (column.includeMd5) {
                // A null value appends "null", and the parts have no separator, so "ab"+"c" and
                // "a"+"bc" give the same digest.
                text.append(column.value instanceof char[] chars ? new String(chars) : String.valueOf(column.value));
            }
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // The 16-byte MD5 becomes 32 upper-case hex digits, the length of MD5Column.
            return HexFormat.of().withUpperCase().formatHex(md5);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Table.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private Column<?> target(Column<?> column, String name) {
        Column<?> rvalue = get(name == null ? column.name : name);
        // Falls back to the first primary key in column order; stays null when there is none.
        for (int i = 0; rvalue == null && i < size(); i++) {
            rvalue = get(i).primaryKey ? get(i) : null;
        }
        return rvalue;
    }

    private static void addTable(List<Table> tables, Table table) throws TorverioDatabaseException {
        for (Table t : tables) {
            // Identity, not equality: the same object passed twice is added once.
            if (t == table) {
                return;
            }
            if (t.qualifier().equals(table.qualifier())) {
                // E.g. two unaliased instances of one table class both qualify as its SQL name;
                // setAlias separates them.
                throw new TorverioDatabaseException("Duplicate table qualifier: " + table.qualifier());
            }
        }
        tables.add(table);
    }

    Jdbc jdbc() {
        return (supplier != null ? supplier : serialSupplier).getJdbc();
    }

    String getSqlName() {
        // E.g. ColumnInfo becomes COLUMN_INFO.
        return toSqlName(getClass().getSimpleName());
    }

    String qualifier() {
        return alias.isEmpty() ? getSqlName() : alias;
    }

    static String toSqlName(String name) {
        // Inserts an underscore before a capital that follows a lower-case letter or digit, then
        // upper-cases: DataLength becomes DATA_LENGTH, while URLPath becomes URLPATH.
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    static String quote(String identifier) {
        // Doubles embedded quotes, so a"b becomes "a""b".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
