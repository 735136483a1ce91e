/*
 * Declares a link table that pairs employees with positions, one row per employee and position
 * pair, with timestamps and a disable flag. An employee who holds several positions appears in
 * several rows.
 */
package org.torverio.plugin.employee.data;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

/**
 * 従業者を示すテーブルと、従業者の役職を結びつける。
 * 1人の従業者が複数の役職を持つ場合には複数行に分離される。
 */
@LogicalName("従業者役職リンク")
public class EmployeePositionLink extends Table{
    @LogicalName("従業者ID")
    public Column<Integer> EmployeeId;
    @LogicalName("役職ID")
    public Column<Integer> EmployeePositionId;
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;
    @LogicalName("更新日")
    public CurrentTimestamp Mdate;
    @LogicalName("無効フラグ")
    public ShortFlagZero Disable;
    
    @Override
    public void defineColumns() {
        // Neither id may be null, and each must match an Employee or EmployeePosition row
        // respectively.
        EmployeeId.addRelationWith(Employee.class).setAllowNull(false);
        EmployeePositionId.addRelationWith(EmployeePosition.class).setAllowNull(false);
    }
    
    
}
