/*
 * Adds to a Jdbc supplier one call that takes any number of tables.
 */
package org.torverio.datawrapper;

/**
 * テーブルにJdbcの提供元を結び付ける
 */
public interface IJdbcBinder extends IJdbcSupplier {

    public void bindJdbc(Table... tables);
}
