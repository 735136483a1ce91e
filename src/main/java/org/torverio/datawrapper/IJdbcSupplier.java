/*
 * Table asks it for a Jdbc on each database call, through jdbc().
 */
package org.torverio.datawrapper;

/**
 * データベースへアクセスするためのJdbcを提供する
 */
public interface IJdbcSupplier {

    public Jdbc getJdbc();
}
