/*
 * Base panel for components that own a menu holder and can write menu rows. The constructor builds
 * the holder from this component's id and its page, so the page must be passed in. registMenu
 * merges one row into the menu table through the page as JDBC supplier, storing classes as
 * canonical names.
 */
package org.torverio;

import org.torverio.components.TorverioMenuHolder;

public abstract class TorverioComponent extends TorverioPanel implements ITorverioComponent {

    public static final String MENU_LIST_ID = "TORVERIO_MENU_LIST";
    private String themePath = "";
    protected Class pageClass = null;
    protected TorverioPage page;
    private String name = "";
    private final TorverioMenuHolder menuList;

    public TorverioComponent(String id, TorverioPage page) {
        super(id);
        this.page = page;
        // The holder uses the fixed MENU_LIST_ID plus this component's id to find its menu rows.
        this.menuList = new TorverioMenuHolder(MENU_LIST_ID, getId(), this.page);
    }

    public String getComponentName() {
        return name;
    }

    /**
     * To set Component Name
     *
     * @param name
     */
    public void setComponentName(String name) {
        this.name = name;
    }

    @Override
    public TorverioMenuHolder getMenuList() {
        return menuList;
    }

    /**
     * regist menu
     *
     * @param MenuId
     * @param MenuCaptionKey
     * @param pageClass
     * @param AuthLevel
     * @param allowUpperLevel
     * @param targetClass
     * @param sectionClass
     */
    public void registMenu(String MenuId, String MenuCaptionKey,
            Class pageClass, int AuthLevel, int allowUpperLevel,
            Class targetClass, Class sectionClass) {
        // targetClass must be non-null; a null sectionClass is stored as the string "null".
        String target = targetClass.getCanonicalName();
        String section = "null";
        if (sectionClass != null) {
            section = sectionClass.getCanonicalName();
        }
        String pageClassName = pageClass.getCanonicalName();
        org.torverio.menu.data.Menu menu = new org.torverio.menu.data.Menu();
        // The page, not the application, supplies the connection for this merge.
        menu.setJdbcSupplier(page);
        menu.merge(
                menu.MenuKey.setValue(MenuId),
                menu.MenuCaptionKey.setValue(MenuCaptionKey),
                menu.ContentHolderId.setValue(this.getId()),
                menu.PageClass.setValue(pageClassName),
                menu.UserAuthLevel.setValue((short) AuthLevel),
                menu.AllowUpperLevel.setValue((short) allowUpperLevel),
                menu.Target.setValue(target),
                menu.Section.setValue(section)
        );
    }

    /**
     * get page name
     *
     * @return page name
     */
    public String getPageName() {
        // pageClass is null unless a subclass sets it.
        return pageClass.getCanonicalName();
    }

    @Override
    public void initializeMenu() {
    }

}
