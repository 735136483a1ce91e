package org.torverio.datawrapper;

/**
 * INT PRIMARY KEY AUTO_INCREMENT column; ids start at 1.
 */
public class IncrementalKey extends Column<Integer> {

    public IncrementalKey() {
        valueClass = Integer.class;
        setAllowNull(false).setPrimaryKey(true).setAutoIncrement(true);
    }
}
