/*
 * Defines a database table of daily work records for employees, declaring one column field per
 * attribute and setting keys, defaults and sizes in defineColumns. Each row is identified by an
 * employee and a record date together.
 */
package org.torverio.plugin.timecard.data;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.torverio.annotations.LogicalName;
import org.torverio.datawrapper.Column;
import org.torverio.datawrapper.CurrentTimestamp;
import org.torverio.datawrapper.ShortFlagZero;
import org.torverio.datawrapper.Table;

public class WorktimeReport extends Table{
    @LogicalName("従業者ID")
    public Column<Integer> EmployeeId;
    @LogicalName("記録日")
    public Column<Date> RecDate;
    @LogicalName("作成日")
    public CurrentTimestamp Stamp;
    public CurrentTimestamp Mdate;
    public ShortFlagZero Disable;
    public Column<Timestamp> StartTime;
    public Column<Timestamp> GooutTime;
    public Column<Timestamp> ReturnTime;
    public Column<Timestamp> EndTime;
    public Column<BigDecimal> WorkTime;
    public Column<BigDecimal> BreakTime;
    public Column<BigDecimal> OverTime;
    public Column<BigDecimal> LatenightTime;
    public Column<String> DetailInfo;
    public Column<BigDecimal> PaiedHoliday;
    public ShortFlagZero SpecialHoliday;
    public ShortFlagZero HolidayWork;
    public ShortFlagZero Status;
    public ShortFlagZero OvertimeCommit;

    @Override
    public void defineColumns() {
        // EmployeeId and RecDate together form the primary key, so each employee has at most one
        // row per record date.
        EmployeeId.setAllowNull(false).setPrimaryKey(true);
        RecDate.setAllowNull(false).setPrimaryKey(true);
        // The four time-of-day columns may not be null, so when no time is given the fixed default
        // timestamp is stored.
        StartTime.setDefault("1900-01-01 00:00:00").setAllowNull(false);
        GooutTime.setDefault("1900-01-01 00:00:00").setAllowNull(false);
        ReturnTime.setDefault("1900-01-01 00:00:00").setAllowNull(false);
        EndTime.setDefault("1900-01-01 00:00:00").setAllowNull(false);
        // The decimal hour columns take length 18, 9 and default to zero.
        WorkTime.setLength(18, 9).setDefault("0.0");
        BreakTime.setLength(18, 9).setDefault("0.0");
        OverTime.setLength(18, 9).setDefault("0.0");
        LatenightTime.setLength(18, 9).setDefault("0.0");
        // DetailInfo has no default here, only a length limit of 1024.
        DetailInfo.setLength(1024);
        PaiedHoliday.setLength(18, 9).setDefault("0.0");
    }

}
