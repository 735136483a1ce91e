/*
 * Describes the menu table: each public field is one column, and defineColumns sets their
 * nullability, primary key, lengths and defaults.
 */
package org.torverio.menu.data;

import org.torverio.TorverioRoles;
import org.torverio.components.TorverioMenu;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class Menu extends Table {

    public Column<String> MenuKey;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<Integer> OrdinalWeight;
    public Column<String> MenuCaptionKey;
    public Column<String> ContentHolderId;
    public Column<String> PageClass;
    public Column<Short> UserAuthLevel;
    public Column<Short> AllowUpperLevel;
    public Column<String> Target;
    public Column<String> Section;
    public ShortFlagZero HasIcon;

    /**
     * Calls methods on the column fields directly, so they must already be assigned when this
     * runs.
     */
    @Override
    public void defineColumns() {
        MenuKey.setAllowNull(false).setPrimaryKey(true);
        MenuCaptionKey.setAllowNull(true).setLength(256);
        ContentHolderId.setLength(256);
        PageClass.setLength(1024);
        // Defaults are passed as strings, so the numeric role and menu constants are converted
        // with String.valueOf; HasIcon defaults to the flag value "0".
        UserAuthLevel.setAllowNull(false).setDefault(String.valueOf(TorverioRoles.AUTH_LEVEL_USER));
        AllowUpperLevel.setAllowNull(false).setDefault(String.valueOf(TorverioMenu.ALLOW_UPPER_LEVEL));
        Target.setAllowNull(false).setLength(1024);
        Section.setLength(1024);
        HasIcon.setAllowNull(false).setDefault("0");
    }

}
