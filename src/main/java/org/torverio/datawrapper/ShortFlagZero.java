package org.torverio.datawrapper;

/**
 * SMALLINT NOT NULL DEFAULT 0 flag column.
 */
public class ShortFlagZero extends Column<Short> {

    public ShortFlagZero() {
        valueClass = Short.class;
        setAllowNull(false).setDefault("0");
    }
}
