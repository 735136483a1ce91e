/*
 * Takes each enabled work report at status 2, splits off the hours after 22:00 on its record date
 * as late-night time, caps ordinary work at 8.0 hours with the rest as overtime, and writes the
 * three values back with status 3. The rows selected by getTargetEmployee drive the loop in
 * execute, and each row is updated as soon as it is read.
 */
package org.torverio.plugin.timecard.autojob;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Jdbc;
import org.torverio.plugin.scheduler.Job;

public class LateTimeCalculator  extends Job{

  /**
   * Hour of day, on a 24-hour clock, from which late-night time is counted.
   */
  static public final int LATE_TIME = 22;

    public LateTimeCalculator(Jdbc controller) {
    super(controller);
  }

  @Override
  public void execute() {
    ResultSet targetEmployee = this.getTargetEmployee();
    BigDecimal standardWorktime = new BigDecimal("8.0");
    try {
      while(targetEmployee.next()){
        Timestamp recDate = targetEmployee.getTimestamp("REC_DATE");
        LocalDateTime rdate = recDate.toLocalDateTime();
        // Only the hour is replaced, so the minutes and seconds of REC_DATE carry over; a record
        // date at midnight gives 22:00 of that day.
        LocalDateTime lateTime = rdate.withHour(LATE_TIME);
        BigDecimal workTime = targetEmployee.getBigDecimal("WORK_TIME");
        BigDecimal bdLateTime = new BigDecimal("0.0");
        Timestamp endTime = targetEmployee.getTimestamp("END_TIME");
        LocalDateTime eTime = endTime.toLocalDateTime();
        BigDecimal diff = new BigDecimal("0.0");
        if(eTime.isAfter(lateTime)){
          // With lateTime at 22:00 and END_TIME at 23:30 the same day, the gap is 5,400,000 ms,
          // which becomes 1.5 hours; 10.0 worked hours then drop to 8.5.
          diff = new BigDecimal(Timestamp.valueOf(eTime).getTime() - Timestamp.valueOf(lateTime).getTime());
          bdLateTime = diff.divide(new BigDecimal("3600000"), 5, BigDecimal.ROUND_HALF_UP); // 時間へ変換
          workTime = workTime.subtract(bdLateTime);
        }
        // 通常時間を超えた分を残業時間とし、通常時間に満たない場合は残業時間を0にする
        BigDecimal overTime = workTime.subtract(standardWorktime);
        // A negative result is subtracted from itself and becomes zero, so the subtraction below
        // leaves workTime unchanged. For example, 9.5 gives overtime 1.5 and work 8.0, while 7.0
        // gives overtime 0.0 and work 7.0.
        if(overTime.compareTo(new BigDecimal("0.0")) < 0){
          overTime = overTime.subtract(overTime);
        }
        workTime = workTime.subtract(overTime);
        
        String cmd = "update WORKTIME_REPORT " +
                          " set " +
                          "     LATENIGHT_TIME = %s, " +
                          "     WORK_TIME = %s, " +
                          "     OVER_TIME = %s, " +
                          "     MDATE = CURRENT_TIMESTAMP, STATUS = 3 where EMPLOYEE_ID = %d and REC_DATE = '%s'";
        // Status 3 marks the report as done, so getTargetEmployee, which asks for status 2, does
        // not return it on later runs.
        cmd = String.format(cmd, 
                bdLateTime.toString(), 
                workTime.toString(), 
                overTime.toString(),
                targetEmployee.getInt("EMPLOYEE_ID"), 
                targetEmployee.getString("REC_DATE")
        );
        this.getDataController().execute(cmd);
      }
      targetEmployee.close();
    } catch (SQLException ex) {
      // An SQLException is logged and ends the whole pass; reports not yet updated keep status 2.
      Logger.getLogger(LateTimeCalculator.class.getName()).log(Level.SEVERE, null, ex);
    }
    
  }

  /**
   * Reads every enabled report at status 2; execute uses only EMPLOYEE_ID, REC_DATE, END_TIME and
   * WORK_TIME from it.
   */
  private ResultSet getTargetEmployee() {

    String cmd = "select "
            + "EMPLOYEE_ID, "
            + "REC_DATE, "
            + " START_TIME, "
            + "GOOUT_TIME, "
            + "RETURN_TIME, "
            + "END_TIME, "
            + "WORK_TIME, "
            + "BREAKE_TIME "
            + "from WORKTIME_REPORT "
            + "where STATUS = 2 and DISABLE = 0";
    return this.getDataController().select(cmd);
  }
}
