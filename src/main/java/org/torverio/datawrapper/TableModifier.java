package org.torverio.datawrapper;

/**
 * Operations over several tables at once.
 */
public class TableModifier {

    public static void unselectAllColumn(Table... tables) {
        for (Table table : tables) {
            table.unselectAllColumn();
        }
    }
}
