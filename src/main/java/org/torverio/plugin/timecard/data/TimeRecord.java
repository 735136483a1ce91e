/*
 * Declares the clock-in and clock-out stamp table: each row ties an employee and an organization
 * to a work date, a stamp type and the stamped time, plus status, modification and message key
 * fields. defineColumns adds relations to Employee and Organization and sets the remaining
 * constraints.
 */
package org.torverio.plugin.timecard.data;

import java.sql.Date;
import java.sql.Timestamp;

import org.torverio.admin.organization.data.Organization;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.IncrementalKey;
import org.torverio.datawrapper.MD5Column;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;
import org.torverio.plugin.employee.data.Employee;

/**
 * 出勤・退勤の打刻記録
 */
@LogicalName("打刻記録")
public class TimeRecord extends Table {

	/**
	 * TimeRecordId, Stamp, Mdate, Disable and Modified use specialised column types and get no
	 * settings in defineColumns.
	 */
	@LogicalName("タイムレコードID")
	public IncrementalKey TimeRecordId;
	@LogicalName("従業者ID")
	public Column<Integer> EmployeeId;
	@LogicalName("組織ID")
	public Column<Integer> OrganizationId;
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	@LogicalName("作成日")
	public CurrentTimestamp Mdate;
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;

	@LogicalName("就業日")
	public Column<java.sql.Date> CheckDate;
	@LogicalName("打刻種別")
	public Column<Short> CheckType;
	@LogicalName("打刻日時")
	public Column<java.sql.Timestamp> RecordDatetime;
	@LogicalName("修正フラグ")
	public ShortFlagZero Modified;  //0=修正無し 1=修正あり
	@LogicalName("修正承認者ID")
	public Column<String> ModifierId; // 処理変更となった時の修正管理者
	@LogicalName("処理状態")
	public Column<Short> Status;
	@LogicalName("メッセージキー")
	public MD5Column MessageKey;

	@Override
	public void defineColumns() {
		EmployeeId.setAllowNull(false).addRelationWith(Employee.class);
		OrganizationId.setAllowNull(false).addRelationWith(Organization.class);
		CheckDate.setAllowNull(false).setDefault("1900-01-01");
		// CheckType and Status default to -1 rather than 0.
		CheckType.setAllowNull(false).setDefault("-1");
		// Required and without a default, so every insert must supply the stamp time.
		RecordDatetime.setAllowNull(false);
		// Stored as a string of up to 32 characters and may be null.
		ModifierId.setAllowNull(true).setLength(32);
		Status.setAllowNull(false).setDefault("-1");
		MessageKey.setAllowNull(true);
	}

}
