/*
 * Defines the employee table: each public field is a typed column with a Japanese logical name,
 * and defineColumns adds null rules, text lengths, a default and relations to the organization and
 * user tables.
 */
package org.torverio.plugin.employee.data;

import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.users.data.User;
import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("従業者")
public class Employee extends Table {

    @LogicalName("従業者ID")
    public IncrementalKey EmployeeId;
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;
    @LogicalName("更新日")
    public CurrentTimestamp Mdate;
    @LogicalName("無効フラグ")
    public ShortFlagZero Disable;

    @LogicalName("組織ID")
    @Comment("所属する組織のID")
    public Column<Integer> OrganizationId;
    @LogicalName("ユーザーID")
    public Column<Integer> UserId;
    @LogicalName("従業者名")
    public Column<String> EmployeeName;
    @LogicalName("従業者カナ")
    public Column<String> EmployeeKana;
    @LogicalName("スマートカードID")
    public Column<String> ScardId;
    @LogicalName("時間給の計算単位")
    @Comment("時給の計算尺度を登録する。30分ごとに給与を支払うなら30,1時間ごとなら60。")
    public Column<Short> NormalizeTime;
    @LogicalName("郵便番号")
    public Column<String> Zipcode;
    @LogicalName("住所")
    public Column<String> Address;
    @LogicalName("電話")
    public Column<String> Phone;
    @LogicalName("Eメール")
    public Column<String> Email;
    @LogicalName("備考")
    public Column<String> Memo;

    @Override
    public void defineColumns() {
        // Both ID columns are required, and each is related to its own table through
        // addRelationWith, which is passed this table's column.
        OrganizationId.setAllowNull(false).addRelationWith(Organization.class, OrganizationId);
        UserId.setAllowNull(false).addRelationWith(User.class, UserId);
        // Name and kana are the only text columns marked not-null; the other text columns only get
        // a maximum length.
        EmployeeName.setAllowNull(false).setLength(128);
        EmployeeKana.setAllowNull(false).setLength(128);
        ScardId.setLength(32);
        // The default is passed as the string "30", so rows given no value use the 30-minute unit
        // from the column comment.
        NormalizeTime.setAllowNull(false).setDefault("30");
        Zipcode.setLength(16);
        Address.setLength(128);
        Phone.setLength(16);
        Email.setLength(128);
        Memo.setLength(512);
    }
}
