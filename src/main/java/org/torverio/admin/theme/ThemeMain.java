/*
 * Page that the theme menus target; its constructor only forwards page parameters to TorverioPage.
 */
package org.torverio.admin.theme;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;

public class ThemeMain extends TorverioPage {
    public ThemeMain(PageParameters parameters){
        super(parameters);
    }
}
