package org.torverio.datawrapper;

/**
 * VARCHAR(32) column. An insert that leaves it unassigned stores the upper-case hex MD5 of the
 * columns flagged with setInculdeMd5(true), in column order.
 */
public class MD5Column extends Column<String> {

    public MD5Column() {
        valueClass = String.class;
        setLength(32);
    }
}
