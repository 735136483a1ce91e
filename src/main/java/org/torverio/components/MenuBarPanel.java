/*
 * Panel that builds a TorverioMenuHolder in drawContent, passing its own component id and page,
 * and adds it as its sole child; it defines no menu entries and its title comes from getSentence.
 */
package org.torverio.components;

import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

public class MenuBarPanel extends TorverioContentHolder
{
    private TorverioMenuHolder menuHolder;

    public MenuBarPanel(String id, TorverioPage page)
    {
        super(id, page);
    }

    @Override
    public void drawContent()
    {
        menuHolder = new TorverioMenuHolder("menuHolder", getId(), page);
        add(menuHolder);
    }

    @Override
    public void initializeMenu()
    {
    }

    @Override
    public String getTitle()
    {
        return this.getSentence("MENUBAR_PANEL");
    }

}
