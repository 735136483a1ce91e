/*
 * Holds the employees whose cards are registered at this kiosk, keyed by card ID. Its column sizes
 * come from the Employee table.
 */
package org.torverio.timcard.client.data;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;
import org.torverio.plugin.employee.data.Employee;

/**
 * 当KIOSKにカード登録されている従業員テーブル
 */
public class EmployeeAtClient extends Table {
    public Column<String> ScardId;
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<String> EmployeeName;
    
    @Override
    public void defineColumns() {
        // Employee is built here only to read its column lengths, so these sizes follow that
        // table.
        Employee employee = new Employee();
        // The card ID is a non-null primary key and is linked to TimeRecordAtClient's ScardId.
        ScardId.setAllowNull(false).setLength(employee.ScardId.getLength()).setPrimaryKey(true)
                .addRelationWith(TimeRecordAtClient.class);
        EmployeeName.setLength(employee.EmployeeName.getLength());
    }
}
