/*
 * Maps the authorization-type table: an auto-increment AuthId, timestamps, a disable flag and a
 * required AuthType of up to 64 characters. defineColumns also relates AuthId to UserAuthLink.
 */
package org.torverio.admin.users.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class UserAuth extends Table {

    public IncrementalKey AuthId;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> AuthType;

    @Override
    public void defineColumns() {
        AuthType.setAllowNull(false).setLength(64);
        AuthId.addRelationWith(UserAuthLink.class, AuthId);
    }
}
