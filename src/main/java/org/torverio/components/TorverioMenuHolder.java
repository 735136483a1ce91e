package org.torverio.components;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.TorverioPanel;
import org.torverio.TorverioRoles;
import org.torverio.TorverioSession;

/**
 * Collects menus for one panel id and renders them in a ListView. The constructor derives the
 * session role, queries MENU joined to USER_AUTH when that table exists, and turns each kept row
 * into a TorverioMenu with icon flag, target, tag id and section. The same list backs the
 * ListView, and addTorverioMenu appends to it. The container's id attribute is derived from the
 * panel id.
 */
public class TorverioMenuHolder extends TorverioPanel {

    private final ArrayList<TorverioMenu> menusData;
    private ListView<TorverioMenu> menuView;
    private WebMarkupContainer menuList;
    
    private String themePath = "";

    private TorverioPage page;
    
    public TorverioMenuHolder(String id, String panelId,TorverioPage page) {
        super(id);
        this.page = page;
        this.menusData = new ArrayList<>();
        this.menuList = new WebMarkupContainer("menuList");
        add(menuList);
        TorverioSession session = (TorverioSession)getSession();
        String role = "";
        // A session without roles is treated as the guest role.
        if(session.getRoles() == null) {
            role = TorverioRoles.GUEST;
        }else{
            // The roles' text form is matched against AUTH_TYPE, so it must equal the stored text
            // exactly.
            role = session.getRoles().toString();
        }

        // Without a MENU table, only menus added later through addTorverioMenu are shown.
        if (getDataController().isExistTable("MENU")) {
            String pageName = page.getClass().getCanonicalName();
            // Rows come from the role's auth ids that are at or below the menu level. Menus bound
            // to TorverioPage itself match every page. Order is by weight, then key.
            String cmd = "Select MENU_KEY, MENU_CAPTION_KEY, CONTENT_HOLDER_ID, ALLOW_UPPER_LEVEL, USER_AUTH_LEVEL, AUTH_ID, TARGET, SECTION ,HAS_ICON from MENU "
                    + " inner join USER_AUTH on MENU.USER_AUTH_LEVEL >= USER_AUTH.AUTH_ID "
                    + " where CONTENT_HOLDER_ID = '%s' and MENU.DISABLE = 0 and USER_AUTH.AUTH_TYPE = '%s' "
                    + " and (PAGE_CLASS like '%s' or PAGE_CLASS = '%s') order by ORDINAL_WEIGHT, MENU_KEY ";
            // Arguments fill, in order, CONTENT_HOLDER_ID, AUTH_TYPE, the PAGE_CLASS like pattern
            // with this page's canonical name, and the PAGE_CLASS equality with TorverioPage's
            // name.
            cmd = String.format(cmd, panelId ,role, pageName ,TorverioPage.class.getCanonicalName());
            ResultSet rs = ((TorverioApplication) getApplication()).getJdbc().select(cmd);
            try (rs) {
                // A null result set leaves only menus added later.
                if (rs != null) {
                    while (rs.next()) {
                        String menuId = rs.getString("MENU_KEY");
                        String caption = rs.getString("MENU_CAPTION_KEY");
                        caption = getSentence(caption);
                        int menuAuthLevel = rs.getInt("USER_AUTH_LEVEL");
                        int allowUpperLevel = rs.getInt("ALLOW_UPPER_LEVEL");
                        int authId = rs.getInt("AUTH_ID");
                        // A row is kept when ALLOW_UPPER_LEVEL is 1 or AUTH_ID equals the menu
                        // level. For a menu at level 3 with flag 0, joined rows with AUTH_ID 1 and
                        // 3 keep only the AUTH_ID 3 row. With flag 1 both rows are kept, and each
                        // becomes its own menu.
                        if (allowUpperLevel != TorverioMenu.ALLOW_UPPER_LEVEL && authId != menuAuthLevel) {
                            continue;
                        }
                        // TorverioMenu is abstract, so an anonymous subclass supplies the title.
                        TorverioMenu menu = new TorverioMenu(caption, this.page) {
                            @Override
                            public String getTitle() {
                                return "TorverioMenu";
                            }
                        };
                        // The icon flag is set before setTagId because setTagId reads it to load
                        // or hide the icon.
                        if (rs.getInt("HAS_ICON") == 1) {
                            menu.setHasBackGroundImage(true);
                        }
                        menu.setTarget(rs.getString("TARGET"));
                        menu.setTagId(menuId);
                        // The stored text "null" means no section, so clicking clears the
                        // session's section class.
                        if(rs.getString("SECTION").equals("null")){
                            menu.setSection(null);
                        }else{
                            menu.setSection(rs.getString("SECTION"));
                        }
                        menusData.add(menu);
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(MenuBarPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        menuView = new ListView<TorverioMenu>("torverioMenuView", menusData) {
            @Override
            protected void populateItem(final ListItem<TorverioMenu> li) {
                final TorverioMenu menu = li.getModelObject();
                // The menu component itself becomes the item's child under its fixed id
                // "torverioMenu".
                li.add(menu);
            }
        };

        this.menuList.add(menuView);
        // For example a panel id "main" gives the container the id attribute "mainItem".
        this.menuList.add(new AttributeModifier("id", panelId + "Item"));
    }

    public void addTorverioMenu(TorverioMenu menuItem) {
        menusData.add(menuItem);
    }

    @Override
    public String getTitle() {
        return "TorverioMenuHolder";
    }
}
