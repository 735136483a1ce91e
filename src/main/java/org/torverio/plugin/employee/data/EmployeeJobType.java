/*
 * Declares a table of job types kept per organization, with an IncrementalKey id, creation and
 * update timestamps, a disable flag, a sort order and a name. The field types give each column its
 * kind, and defineColumns adds the relations, null rules, default and length that the declarations
 * alone do not carry.
 */
package org.torverio.plugin.employee.data;

import org.torverio.admin.organization.data.Organization;
import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("職種")
@Comment("従業員の資格・職種を保持するテーブル")
public class EmployeeJobType extends Table{
    @LogicalName("職種ID")
    public IncrementalKey EmployeeJobTypeId;
    @LogicalName("組織ID")
    @Comment("会社IDを登録する。")
    public Column<Integer> OrganizationId;
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;
    @LogicalName("更新日")
    public CurrentTimestamp Mdate;
    @LogicalName("無効フラグ")
    public ShortFlagZero Disable;
    
    @LogicalName("並び順")
    public Column<Integer> Ordinal;
    @LogicalName("職種名")
    public Column<String> EmployeeJobTypeName;
    
    @Override
    public void defineColumns() {
        // OrganizationId must point at an Organization row and cannot be null, so every job type
        // belongs to exactly one organization.
        OrganizationId.addRelationWith(Organization.class).setAllowNull(false);
        // Ordinal is required. A row inserted without one gets 999, which is passed as the text
        // literal "999" rather than as an integer.
        Ordinal.setAllowNull(false).setDefault("999");
        // Names are required and limited to 128 characters.
        EmployeeJobTypeName.setLength(128).setAllowNull(false);
    }
    
    
}
