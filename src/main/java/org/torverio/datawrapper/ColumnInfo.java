/*
 * Stores one row per table and column name, keyed on both, with the column's logical name,
 * comment, SQL type, length and plugin name. recordInfo fills it from the Column list of this same
 * table, through the given initializer.
 */
package org.torverio.datawrapper;

import org.torverio.IInitializer;

/**
 * COLUMN_INFO: the logical name, comment and type of each column.
 */
public class ColumnInfo extends Table {

    public Column<String> TableName;
    public Column<String> ColumnName;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> PluginName;
    public Column<String> ColumnLogicalName;
    public Column<String> ColumnComment;
    public Column<String> DataType;
    public Column<Integer> DataLength;

    @Override
    public void defineColumns() {
        TableName.setLength(256).setPrimaryKey(true).setAllowNull(false);
        ColumnName.setLength(256).setPrimaryKey(true).setAllowNull(false);
        PluginName.setLength(512);
        ColumnLogicalName.setLength(256);
        ColumnComment.setLength(2048);
        DataType.setLength(64);
    }

    /**
     * Records the columns of this table itself, using the initializer as supplier.
     */
    public void recordInfo(IInitializer init) {
        setJdbcSupplier(init);
        for (Column<?> column : this) {
            // Both key columns are always non-null, so each call takes the MERGE path. Null
            // values, such as a column without @LogicalName, are left out rather than written.
            // Stamp, Mdate and Disable are not passed, so a new row takes their defaults.
            merge(TableName.setValue(getSqlName()), ColumnName.setValue(column.getName()),
                    PluginName.setValue(init.getPluginName()), ColumnLogicalName.setValue(column.logicalName),
                    ColumnComment.setValue(column.comment), DataType.setValue(column.sqlType()),
                    DataLength.setValue(column.getLength()));
        }
    }
}
