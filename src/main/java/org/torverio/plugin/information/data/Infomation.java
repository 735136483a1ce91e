/*
 * Declares a table type whose defineColumns adds no columns.
 */
package org.torverio.plugin.information.data;

import org.torverio.datawrapper.Table;

public class Infomation extends Table {

    @Override
    public void defineColumns() {
    }
}
