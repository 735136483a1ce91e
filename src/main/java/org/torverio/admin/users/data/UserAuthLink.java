package org.torverio.admin.users.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * Maps the link table between users and auth rows. UserId and AuthId together form its primary key
 * and are both required. Disable defaults to "0", and each id is related back to its own table.
 */
public class UserAuthLink extends Table {
    public Column<Integer>  UserId;
    public Column<Integer>  AuthId;
    public ShortFlagZero    Disable;

    @Override
    public void defineColumns() {
        UserId.setPrimaryKey(true).setAllowNull(false);
        AuthId.setPrimaryKey(true).setAllowNull(false);
        // The default is given as the string "0", matching the zero-flag column type.
        Disable.setAllowNull(false).setDefault("0");

        UserId.addRelationWith(User.class, UserId);
        AuthId.addRelationWith(UserAuth.class , AuthId);

    }
}
