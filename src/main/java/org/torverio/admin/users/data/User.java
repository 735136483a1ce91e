/*
 * Maps the user table: an auto-increment id, creation and update stamps, a disable flag and four
 * required columns for account, email, passkey and API key. defineColumns sets their lengths and
 * nullability and links UserId to UserAuthLink. Every field is dereferenced there, so all of them
 * must be set before it runs.
 */
package org.torverio.admin.users.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("ユーザー管理")
public class User extends Table {

    @LogicalName("ユーザーID")
    public IncrementalKey UserId;
    
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;

    @LogicalName("更新日")
    public CurrentTimestamp Mdate;

    @LogicalName("無効フラグ")
    public ShortFlagZero Disable;

    @LogicalName("アカウント名")
    public Column<String> UserAccount;

    @LogicalName("Eメール")
    public Column<String> UserEmail;
    
    @LogicalName("パスワード")
    public Column<char[]> UserPasskey;

    @LogicalName("APIキー")
    public Column<char[]> UserApikey;

    @Override
    public void defineColumns() {

        UserAccount.setLength(256).setAllowNull(false);
        UserEmail.setLength(256).setAllowNull(false);
        // The passkey and API key are char arrays limited to 32, while account and email allow
        // 256.
        UserPasskey.setAllowNull(false).setLength(32);
        UserApikey.setAllowNull(false).setLength(32);
        // Relates this table's UserId to the UserAuthLink table, which pairs users with auth rows.
        UserId.addRelationWith(UserAuthLink.class, UserId);
    }
}
