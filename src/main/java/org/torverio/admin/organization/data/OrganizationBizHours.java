package org.torverio.admin.organization.data;

import java.sql.Time;

import org.torverio.annotations.Comment;
import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

@LogicalName("組織の営業時間")
public class OrganizationBizHours extends Table{
	@LogicalName("組織ID")
	public Column<Integer> OrganizationId;
	
	@LogicalName("曜日")
	public Column<Integer> DayOfWeek;
	
	@LogicalName("枝番")
	@Comment("1 origin")
	public Column<Integer> EntryNum;
	
	@LogicalName("作成日")
	public CurrentTimestamp Stamp;
	
	@LogicalName("更新日")
	public CurrentTimestamp Mdate;
	
	@LogicalName("無効フラグ")
	public ShortFlagZero Disable;
	
	@LogicalName("開始時刻")
	public Column<Time> StartTime;
	
	@LogicalName("終了時刻")
	public Column<Time> EndTime;

	@Override
	public void defineColumns() {
		// Each row belongs to an existing Organization. Organization, day and entry form the primary
		// key, as in the timecard plugin's SQL for this table; merge() writes on it.
		OrganizationId.setAllowNull(false).setPrimaryKey(true).addRelationWith(Organization.class);
		DayOfWeek.setAllowNull(false).setPrimaryKey(true);
		// EntryNum counts from 1, so the default is the first entry for that day.
		EntryNum.setAllowNull(false).setPrimaryKey(true).setDefault("1");
		// The defaults are quoted SQL time literals and cover the whole day, 00:00:00 to 23:59:59.
		StartTime.setAllowNull(false).setDefault("'00:00:00'");
		EndTime.setAllowNull(false).setDefault("'23:59:59'");
	}
}
