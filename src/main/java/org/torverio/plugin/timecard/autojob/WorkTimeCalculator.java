/*
 * Turns status 1 work reports into worked and break hours and moves them to status 2, or to 999
 * when the stored start or end is still a placeholder. For each report, execute loads the
 * employee's rounding step into currNormalizer and then re-reads the raw stamps in time order, so
 * that start and end come from the stamps. The start passes through getOddRecordModifier, which
 * can snap it to a business-hours start before rounding; the end is rounded by normalize. Break
 * time comes from go-out and return in 30-minute blocks, or else from a fixed rule.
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

public class WorkTimeCalculator extends Job{

  /**
   * Rounding step in minutes read by normalize; execute sets it for each report before any stamp
   * is rounded, so the helpers depend on that order.
   */
  private int currNormalizer = 1;
  
  /**
   * Text form that Timestamp.toString gives for the 1900-01-01 placeholder time, used to detect a
   * column that was never filled.
   */
  static public final String INITIAL_DATETIME = "1900-01-01 00:00:00.0";
  
  /**
   * Worked-hour thresholds of the fixed break rule used when no go-out and return pair exists.
   */
  static public final double BREAKPOINT_0 = 6.0;
  static public final double BREAKPOINT_1 = 8.0;
  /**
   * One break block in seconds, half an hour.
   */
  static public final BigDecimal DIVIDE_SCALE = new BigDecimal(1800.0);

    public WorkTimeCalculator(Jdbc controller){
    super(controller);
  }

  /**
   * Returns enabled stamps in time order; the loop in execute depends on this order for its
   * position count.
   */
  private ResultSet getRawData(int employeeId, String recDate) {
    String cmd = "select EMPLOYEE_ID, CHECK_DATE, "
            + "RECORD_DATETIME, "
            + "ORGANIZATION_ID  from TIME_RECORD "
            + " where EMPLOYEE_ID = %d and CHECK_DATE = '%s' and DISABLE = 0 "
            + " order by RECORD_DATETIME ";
    cmd = String.format(cmd, employeeId, recDate);
    return this.getDataController().select(cmd);
  }

  @Override
  public void execute() {
    BigDecimal hdHour = new BigDecimal("3600000");
    ResultSet rs = this.getTargetWorkingReport();
    try {
      while (rs.next()) {
         System.out.println(String.format("%s %s", rs.getString("EMPLOYEE_ID"), rs.getString("REC_DATE")));
        int employeeId = rs.getInt("EMPLOYEE_ID");
        String recDate = rs.getString("REC_DATE");
        this.currNormalizer = this.getNormalizeTime(String.valueOf(employeeId));
        ResultSet row = this.getTargetRow(employeeId, recDate);
        // When no report row matches, nothing is written and the report keeps status 1, so it
        // comes up again on the next run.
        if (row.next()) {
          Timestamp startTime = row.getTimestamp("START_TIME");
          Timestamp gooutTime = row.getTimestamp("GOOUT_TIME");
          Timestamp returnTime = row.getTimestamp("RETURN_TIME");
          Timestamp endTime = row.getTimestamp("END_TIME");
          BigDecimal worktime = new BigDecimal("0.0");
          BigDecimal breaktime = new BigDecimal("0.0");
          // Compares the text form; a placeholder in either start or end sends the report to the
          // 999 branch.
          if(!startTime.toString().equals(INITIAL_DATETIME) && !endTime.toString().equals(INITIAL_DATETIME)){//レコードにデータがある場合（通常）
            // 打刻回数を取得する。
            int recordCount = this.getRawRecordCount(employeeId, recDate);
            // 打刻マイナス一時休憩の時間が労働時間になる。
            ResultSet rawDatas = this.getRawData(employeeId, recDate);
            int count = 0;
            // workreportテーブルのデータはロジックに基づいて加工された時間が存在するので rawデータを優先させる。
            while(rawDatas.next()){
              // Positions map as when the report was built: with 2 stamps the second is the end;
              // with 3 or 4 the second and third are go-out and return and the fourth is the end.
              // Go-out and return stay unrounded.
              if(recordCount < 5){
                switch(count){
                  case 0:
                    startTime = this.getOddRecordModifier(rawDatas, count);
                    break;
                  case 1:
                    if(recordCount < 3 ){
                      // End stamps at position 1 or 3 are odd, so normalize rounds them down; with
                      // a step of 15, 18:07 becomes 18:00.
                      endTime = normalize(rawDatas.getTimestamp("RECORD_DATETIME"), count);
                    }else{
                      gooutTime = rawDatas.getTimestamp("RECORD_DATETIME");
                    }
                    break;
                  case 2:
                    returnTime = rawDatas.getTimestamp("RECORD_DATETIME");
                    break;
                  case 3:
                    endTime = normalize(rawDatas.getTimestamp("RECORD_DATETIME"), count);
                    break;
                  default:
                }
              }else{
                if(count == 0){
                startTime = this.getOddRecordModifier(rawDatas, count);
                }
                if(count == recordCount-1){
                // Here the parity of recordCount-1 decides the rounding: with five stamps the last
                // is at position 4 and rounds up, with six it is at position 5 and rounds down.
                endTime = normalize(rawDatas.getTimestamp("RECORD_DATETIME"), count);
                }
              }
              count++;
            }
            rawDatas.close();
            long lstartTime = startTime.getTime();
            long lendTime = endTime.getTime();
            long diff = lendTime - lstartTime;
            worktime = new BigDecimal(diff); // milisec
            // Truncated to three decimals; 09:00 to 18:00 is 32,400,000 ms and gives 9.000 hours.
            worktime = worktime.divide(hdHour, 3, BigDecimal.ROUND_DOWN);
            if(!gooutTime.toString().equals(INITIAL_DATETIME) && !returnTime.toString().equals(INITIAL_DATETIME)){
              long lgoout = gooutTime.getTime() / 1000;
              long lret = returnTime.getTime() / 1000;

              long bdiff = lret - lgoout;
              BigDecimal restTime = new BigDecimal(bdiff * 1.0); //sec
              
              // Whole blocks are counted and any leftover second adds one more: a 12:00 to 12:40
              // outing is 2400 seconds, or 1 block with 600 left over, so it becomes 2 blocks and
              // 1.0 hour of break.
              BigDecimal scaleCount = restTime.divide(DIVIDE_SCALE, 0, BigDecimal.ROUND_DOWN); // 丸めない
              BigDecimal remainded = restTime.remainder(DIVIDE_SCALE);

              if(remainded.compareTo(BigDecimal.ZERO) > 0){
                scaleCount   = scaleCount.add(BigDecimal.ONE);
              }
              // Blocks times 1800 over 3600 is always a multiple of 0.5, so the division without a
              // scale ends exactly.
              breaktime = (scaleCount.multiply(DIVIDE_SCALE)).divide(new BigDecimal(3600));
            }else{
              // Without a recorded outing, more than 6.0 hours of work gets a 1.0-hour break, and
              // anything up to 6.0 keeps 0.0.
              if(worktime.doubleValue() > BREAKPOINT_1)
                breaktime = new BigDecimal("1.0");
              else if(worktime.doubleValue() > BREAKPOINT_0)
                breaktime = new BigDecimal("1.0");
              
            }
            worktime = worktime.subtract(breaktime);
            
            // Status 2 hands the report to LateTimeCalculator, which selects that status.
            String cmd = "merge into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE,WORK_TIME , BREAKE_TIME , STATUS) values (%d, '%s', %s, %s, 2)";
            cmd = String.format(cmd, employeeId, recDate, worktime.toString(), breaktime.toString());
            this.getDataController().execute(cmd);
          } //レコードにデータがない場合はステータスを999にする
          else{
              String cmd = "merge into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, STATUS) values (%d, '%s', 999)";
              cmd = String.format(cmd, employeeId, recDate );
              this.getDataController().execute(cmd);
          }
        }
        row.close();
      }
      rs.close();
    } catch (SQLException ex) {
      Logger.getLogger(WorkTimeCalculator.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public ResultSet getTargetRow(int employeeId, String recDate) {
    String cmd = "select START_TIME, GOOUT_TIME, RETURN_TIME, END_TIME from WORKTIME_REPORT where EMPLOYEE_ID = %d and REC_DATE = '%s'";
    cmd = String.format(cmd, employeeId, recDate);
    return this.getDataController().select(cmd);
  }

  public ResultSet getTargetWorkingReport() {
    String cmd = "select EMPLOYEE_ID, REC_DATE from WORKTIME_REPORT where STATUS = 1 and DISABLE = 0";
    return this.getDataController().select(cmd);
  }


  /**
   * Rounds a stamp to a multiple of currNormalizer minutes and drops the seconds: an odd count
   * rounds down, an even count, including 2, rounds up. The round-up path zeroes the minutes and
   * then adds the rounded ones, so with a step of 15, 09:07 becomes 09:15, 09:53 carries over to
   * 10:00, and 09:30 stays.
   */
  private Timestamp normalize(Timestamp time, int count){
    LocalDateTime t = time.toLocalDateTime();

    int min = t.getMinute();
    if(count != 2){  // 打刻時間のrecCountが奇数であれば、normalizeを切り下げにする。
                      // 偶数であれば切り上げにする。
      int amari = min % this.currNormalizer;
      if( count%2 == 1){
        min = (min / this.currNormalizer ) * this.currNormalizer;
        t = t.withMinute(min)
                .withSecond(0)
                .withNano(0);

      }else{
        min = (min / this.currNormalizer ) * this.currNormalizer;
        if(amari > 0){
          min += this.currNormalizer;
        }
        t = t.withMinute(0)
          .withSecond(0)
          .withNano(0);
        t = t.plusMinutes(min);
      }
    }else{  // 3回目の打刻は切り上げにする
      int div = min / this.currNormalizer;
      int amari = min % this.currNormalizer;
      if(amari > 0){
        div++;
      }
      min = div * this.currNormalizer;
      t = t.withMinute(0)
        .withSecond(0)
        .withNano(0).plusMinutes(min);
    }
    return Timestamp.valueOf(t);
  }

  /**
   * Returns the employee's NORMALIZE_TIME, or 1 when no row exists or the query fails; normalize
   * divides by this value, so it must not be zero.
   */
  private int getNormalizeTime(String employeeId) {
    int rvalue = 1;
    String cmd = "select NORMALIZE_TIME from EMPLOYEE where EMPLOYEE_ID = %s ";
    cmd = String.format(cmd, employeeId);
    ResultSet rs = this.getDataController().select(cmd);
    try {
      if (rs.next()) {
        rvalue = rs.getInt("NORMALIZE_TIME");
      }
      rs.close();
    } catch (SQLException ex) {
      Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
    }
    return rvalue;

  }

  /**
   * Starts from the raw stamp and, for each business-hours start of the organization on the check
   * date's weekday (Monday 1 to Sunday 7), moves that start onto the stamp's date. A stamp earlier
   * than a start with ENTRY_NUM 1 snaps to it; for other entries it snaps only when less than an
   * hour early, because the negative gap divided by 3,600,000 truncates to 0. With a 09:00 start,
   * 08:20 becomes 09:00 but 07:50 stays. The result is then rounded; on SQLException the raw stamp
   * is returned.
   */
  private Timestamp getOddRecordModifier(ResultSet timeRecord, int count) {
    Timestamp rvalue = null;
    try {
      rvalue = timeRecord.getTimestamp("RECORD_DATETIME");
      Timestamp recDatetime = timeRecord.getTimestamp("RECORD_DATETIME");
      LocalDateTime targetDate = timeRecord.getTimestamp("CHECK_DATE").toLocalDateTime();
      LocalDateTime recLocDateTime = recDatetime.toLocalDateTime();
      int dayOfWeek = targetDate.getDayOfWeek().getValue();
      int orgId = timeRecord.getInt("ORGANIZATION_ID");
      String cmd = "select * from ORGANIZATION_BIZ_HOURS where ORGANIZATION_ID = %d and DAY_OF_WEEK = %d order by START_TIME ";
      cmd = String.format(cmd, orgId, dayOfWeek);
      System.out.println(cmd);
      ResultSet rs = this.getDataController().select(cmd);
      while (rs.next()) {
        Timestamp start = rs.getTimestamp("START_TIME");
        LocalDateTime lstart = start.toLocalDateTime();
        lstart = lstart.withYear(recLocDateTime.getYear())
          .withMonth(recLocDateTime.getMonthValue())
          .withDayOfMonth(recLocDateTime.getDayOfMonth());

        int eNum = rs.getInt("ENTRY_NUM");

        // Each comparison uses the unmodified stamp, so when several starts match, the last one in
        // START_TIME order decides the result.
        if (recLocDateTime.isBefore(lstart)) {
          if (eNum == 1) {
            recDatetime = Timestamp.valueOf(lstart);
          } else {
            long diff = recDatetime.getTime() - Timestamp.valueOf(lstart).getTime();
            diff = diff / (1000 * 60 * 60);
            if (diff == 0) {
              recDatetime = Timestamp.valueOf(lstart);
            }
          }
        }
      }
      rs.close();
      recDatetime = normalize(recDatetime, count);
      rvalue = recDatetime;
    } catch (SQLException ex) {
      Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
    }

    return rvalue;
  }
  /**
   * Returns the number of enabled stamps for the pair, or 0 when no row comes back or the query
   * fails; execute uses it to choose the position mapping.
   */
  private int getRawRecordCount(int employeeId, String checkDate){
    int rvalue = 0;
    
    String cmd = "Select count(*) reccount from TIME_RECORD where EMPLOYEE_ID = %d and CHECK_DATE = '%s' and DISABLE = 0";
    cmd = String.format(cmd, employeeId, checkDate);
    ResultSet rs = this.getDataController().select(cmd);
    try {
      if(rs.next()){
        rvalue = rs.getInt("reccount");
      }
      rs.close();
      
    } catch (SQLException ex) {
      Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
    }
    return rvalue;
    
  }
}
