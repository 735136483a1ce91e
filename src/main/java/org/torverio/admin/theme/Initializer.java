/*
 * Sets up the theme admin module. initDb creates or alters the Theme table, and registMenus adds
 * four menu entries linking the Admin page and the ThemeMain page. The other hooks are left empty.
 */
package org.torverio.admin.theme;

import org.torverio.InitializerBase;
import org.torverio.admin.Admin;
import org.torverio.admin.theme.data.Theme;

public class Initializer extends InitializerBase {

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public void initDb() {
        Theme theme = new Theme();
        theme.alterOrCreateTable(this);
    }

    @Override
    public void mergeInitialData() {
        
    }

    @Override
    public void registMenus() {
        // This is the one entry whose fifth argument is Admin.class, making it the route from the
        // admin side into ThemeMain. The other three entries pass ThemeMain.class in that
        // position.
        registMenu("AdminToTheme", "テーマ", 900, "subMenu", Admin.class, 2, 1, ThemeMain.class, ThemeListView.class, false);
        registMenu("toAdmin", "管理に戻る", 900, "subMenu", ThemeMain.class, 2, 1, Admin.class, null, false);
        registMenu("toThemeListView", "テーマ一覧", 900, "subMenu", ThemeMain.class, 2, 1, ThemeMain.class, ThemeListView.class, false);
        registMenu("toThemeAdd", "テーマ追加", 900, "subMenu", ThemeMain.class, 2, 1, ThemeMain.class, null, false);
    }

    @Override
    public void removeDb() {
        
    }

    @Override
    public void removeMenus() {
        
    }

}
