/*
 * Section for the theme list, reached from the ThemeMain menus. It takes its title from
 * getSentence given the theme-list phrase.
 */
package org.torverio.admin.theme;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class ThemeListView extends TorverioSection {

    public ThemeListView(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        
    }

    @Override
    public String getTitle() {
        return this.getSentence("テーマ一覧");
    }
    
}
