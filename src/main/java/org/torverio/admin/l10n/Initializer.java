/*
 * Setup hook for the l10n module whose one action is in initDb, creating or altering the Translate
 * table. The version stays fixed at "0.0.0" and the data-merge, removal and menu hooks are empty.
 */
package org.torverio.admin.l10n;

import org.torverio.InitializerBase;
import org.torverio.datawrapper.Translate;

public class Initializer extends InitializerBase {

    public Initializer() {
    }

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public void initDb() {

        Translate translate = new Translate();
        translate.alterOrCreateTable( this );

    }

    @Override
    public void mergeInitialData() {

    }

    @Override
    public void removeDb() {

    }

    @Override
    public void registMenus() {

    }

    @Override
    public void removeMenus() {

    }

}
