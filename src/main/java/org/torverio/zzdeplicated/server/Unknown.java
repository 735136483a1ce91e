/*
 * Fallback for containers not recognised; its reload does nothing.
 */
package org.torverio.zzdeplicated.server;

import org.apache.wicket.markup.html.WebPage;

public class Unknown extends AppServer{

    @Override
    public void reload(WebPage page) {
    }

}
