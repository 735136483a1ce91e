/*
 * Writes menu entries as rows of a MENU table through the Jdbc handle the binder supplies, and
 * passes JDBC access and table binding straight on to that same binder. The shorter registMenu
 * fills in no menu image and calls the full one, which builds one MERGE statement and runs it at
 * once.
 */
package org.torverio;

import org.torverio.datawrapper.IJdbcBinder;
import org.torverio.datawrapper.Jdbc;
import org.torverio.datawrapper.Table;

public class MenuRegister implements IMenuRegister {

    private IJdbcBinder binder = null;
    
    public MenuRegister(IJdbcBinder binder) {
        this.binder = binder;
    }
    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId, Class pageClass, int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass, boolean hasMenuImage) {
        // HAS_ICON is stored as an integer flag, so true becomes 1 and false stays 0.
        int hasIcon = 0;
        if(hasMenuImage) {
            hasIcon = 1;
        }
        // targetClass and pageClass are dereferenced without a check, so a null for either throws
        // NullPointerException before any SQL runs.
        String target = targetClass.getCanonicalName();
        // With no section class the column gets the quoted text 'null', not an SQL NULL.
        String section = "null";
        if(sectionClass != null) section = sectionClass.getCanonicalName();
        String pageClassName = pageClass.getCanonicalName();
        String cmd = "MERGE into MENU (MENU_KEY, MENU_CAPTION_KEY, ORDINAL_WEIGHT, CONTENT_HOLDER_ID, PAGE_CLASS, USER_AUTH_LEVEL, ALLOW_UPPER_LEVEL, TARGET, SECTION, HAS_ICON)"
                + " values ( '%s', '%s', %d, '%s', '%s', %d, %d, '%s', '%s', %d)";
        // Each value is placed straight into the SQL text, with string values wrapped in single
        // quotes.
        cmd = String.format(cmd, MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClassName, AuthLevel, allowUpperLevel, target, section, hasIcon);
        binder.getJdbc().execute(cmd);
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId, Class pageClass, int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass) {
        registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass, false);
    }

    @Override
    public Jdbc getJdbc() {
        return binder.getJdbc();
    }

    @Override
    public void bindJdbc(Table... tables) {
        binder.bindJdbc(tables);
    }
}
