/*
 * Declares the InformationSetting table type by extending Table and overriding defineColumns.
 */
package org.torverio.plugin.information.data;

import org.torverio.datawrapper.Table;

public class InformationSetting extends Table {

    @Override
    public void defineColumns() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
