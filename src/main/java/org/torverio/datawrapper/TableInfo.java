/*
 * Maps the table that holds one row per table: its SQL name, the plugin that defined it, and a
 * logical name and comment read from class annotations. recordInfo writes the row for this
 * instance's runtime class. It binds the initializer as the JDBC supplier, reads both annotations
 * and merges the row keyed by the table name.
 */
package org.torverio.datawrapper;

import org.torverio.IInitializer;
import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;

/**
 * TABLE_INFO: the logical name and comment of each table.
 */
public class TableInfo extends Table {

    public Column<String> TableName;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> PluginName;
    public Column<String> TableLogicalName;
    public Column<String> TableComment;

    @Override
    public void defineColumns() {
        // TableName is the only key column, so each table has at most one row here.
        TableName.setLength(256).setPrimaryKey(true).setAllowNull(false);
        PluginName.setLength(512);
        TableLogicalName.setLength(256);
        TableComment.setLength(2048);
    }

    /**
     * Records this table itself, using the initializer as supplier.
     */
    public void recordInfo(IInitializer init) {
        setJdbcSupplier(init);
        // Either annotation may be absent, and then its column is written as null.
        LogicalName logicalName = getClass().getAnnotation(LogicalName.class);
        Comment comment = getClass().getAnnotation(Comment.class);
        merge(TableName.setValue(getSqlName()), PluginName.setValue(init.getPluginName()),
                TableLogicalName.setValue(logicalName == null ? null : logicalName.value()),
                TableComment.setValue(comment == null ? null : comment.value()));
    }
}
