/*
 * Restarts the application on GlassFish by writing an empty file whose name is the context root
 * path with ".reload" appended.
 */
package org.torverio.zzdeplicated.server;

import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.html.WebPage;
import org.torverio.TorverioApplication;

public class Glassfish extends AppServer {

    @Override
    public void reload(WebPage page) {

        Logger.getLogger(TorverioApplication.class.getName()).info("Application restart on Glassfish.");

        // Deploy restart on GlassFish
        try {
            // No separator is added, so a root of /apps/demo gives /apps/demo.reload; a failed
            // write is only logged.
            try (FileWriter f = new FileWriter(this.getContextRootPath() + ".reload")) {
                f.write("");
                f.flush();
            }
        } catch (IOException ex) {
            Logger.getLogger(TorverioApplication.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
}
