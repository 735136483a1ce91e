package org.torverio.datawrapper;

import java.sql.Timestamp;

/**
 * TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP column.
 */
public class CurrentTimestamp extends Column<Timestamp> {

    public CurrentTimestamp() {
        valueClass = Timestamp.class;
        setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
    }
}
