/*
 * Declares the event check table, with one row per employee check holding its date, type, status
 * and modification data; defineColumns sets the keys, constraints and defaults.
 */
package org.torverio.plugin.timecard.data;

import java.sql.Date;
import java.sql.Timestamp;

import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.Table;
import org.torverio.plugin.employee.data.Employee;

public class EventCheck extends Table {

	public Column<Integer> EventCheckId;
	public Column<Integer> EmployeeId;
	public Column<Integer> OrganizationId;
	public Column<Timestamp> Stamp;
	public Column<Timestamp> Mdate;
	public Column<Short> Disable;
	public Column<Date> CheckDate;
	public Column<Short> CheckType;
	public Column<Timestamp> RecordDateTime;
	public Column<Short> Modified;
	public Column<Integer> ModifierId;
	public Column<Integer> Status;

	@Override
	public void defineColumns() {
		// Auto-incremented primary key, so inserts leave it out.
		EventCheckId.setAllowNull(false).setPrimaryKey(true).setAutoIncrement(true);
		// Each row must reference an Employee through EmployeeId.
		EmployeeId.setAllowNull(false).addRelationWith(Employee.class, EmployeeId);
		OrganizationId.setAllowNull(false);
		Stamp.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Mdate.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Disable.setAllowNull(false).setDefault("0");
		// The default is a quoted date literal, unlike the plain numeric and CURRENT_TIMESTAMP
		// defaults used elsewhere.
		CheckDate.setAllowNull(false).setDefault("'1900-01-01'");
		CheckType.setAllowNull(false).setDefault("0");
		RecordDateTime.setAllowNull(false).setDefault("CURRENT_TIMESTAMP");
		Modified.setAllowNull(false).setDefault("0");
		// ModifierId is the only nullable column in this table.
		ModifierId.setAllowNull(true);
		Status.setAllowNull(false).setDefault("0");
	}

}
