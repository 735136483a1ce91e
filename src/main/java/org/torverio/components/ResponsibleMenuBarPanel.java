/*
 * Extends the menu bar panel: after the parent's drawContent adds the menu holder, an image
 * resolved by file name from the page's theme is added beside it.
 */
package org.torverio.components;

import org.apache.wicket.markup.html.image.Image;
import org.torverio.TorverioPage;

public class ResponsibleMenuBarPanel extends MenuBarPanel
{
    private Image humbergerImage;
    public ResponsibleMenuBarPanel(String id, TorverioPage page)
    {
        super(id, page);
    }
    @Override
    public void drawContent()
    {
        super.drawContent();
        humbergerImage = new Image("humbergerImage", page.getThemeReference("humberger.png"));
        add(humbergerImage);
    }

}
