/*
 * Builds one WORKTIME_REPORT row for each employee and check date from pending TIME_RECORD stamps.
 * execute walks the distinct employee-date pairs whose stamps have status 1 and resets the report
 * row to placeholder times. If enabled stamps exist, it reads them in time order and writes them
 * as start, go-out, return and end columns with report status 1. It then sets the pair's stamps to
 * status 0. The helpers each run one query through the shared data controller, and currNormalizer
 * holds the rounding step of the employee being processed.
 */
package org.torverio.plugin.timecard.autojob;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.datawrapper.Jdbc;
import org.torverio.plugin.scheduler.Job;

public class WorkReportEditor extends Job{

  /**
   * Rounding step in minutes, reloaded for each employee before that employee's stamps are
   * handled; the starting value of 1 leaves minutes unchanged.
   */
  private int currNormalizer = 1;
  
    public WorkReportEditor(Jdbc controller){
    super(controller);
  }
  @Override
  public void execute(){

    String cmd;
    ResultSet msrs = this.getTargetEmployee();
    try {
      while(msrs.next()){
        this.currNormalizer = this.getNormalizeTime(msrs.getString("EMPLOYEE_ID"));
         // Counts only enabled stamps, while the outer query picks pairs by status, so a pair
         // whose stamps are all disabled yields 0 and gets only the reset row.
         int recordCount = this.getRecordCount(msrs.getInt("EMPLOYEE_ID") ,msrs.getString("CHECK_DATE") );
        //ワークタイムレポートテーブルの初期化
        cmd = "merge into WORKTIME_REPORT(EMPLOYEE_ID, REC_DATE, MDATE, START_TIME, GOOUT_TIME, RETURN_TIME, END_TIME, WORK_TIME, BREAKE_TIME) values( %s, '%s', CURRENT_TIMESTAMP, "
                + "'1900-01-01 0:0:0','1900-01-01 0:0:0','1900-01-01 0:0:0','1900-01-01 0:0:0',  0.0, 0.0)" ;
        // The 1900-01-01 placeholder times are what WorkTimeCalculator compares against
        // INITIAL_DATETIME to tell an unset column; WORK_TIME and BREAKE_TIME restart at 0.0.
        cmd = String.format(cmd, msrs.getInt("EMPLOYEE_ID") ,msrs.getString("CHECK_DATE") );
        this.getDataController().execute(cmd);
        
        if( recordCount > 0){
          ResultSet rawDatas = this.getTargetTimeRecord(msrs);

          String columns = "";
          String values = "";
          // The slots receive the column list, employee, date and value list; STATUS 1 queues the
          // row for WorkTimeCalculator, which selects that status.
          cmd = "merge into WORKTIME_REPORT(EMPLOYEE_ID, REC_DATE, MDATE, %s, STATUS)values(%s, '%s', CURRENT_TIMESTAMP, %s, 1)";
          int count = 0;
          while(rawDatas.next()){
            // Up to four stamps map by position: one stamp fills only START_TIME; two are start
            // and end; three are start, go-out and return, leaving END_TIME at its placeholder;
            // four, for example 09:00, 12:00, 13:00 and 18:00, fill START, GOOUT, RETURN and END
            // in that order.
            if(recordCount < 5){
              switch(count){
                case 0:
                  columns += "START_TIME,";
                  values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
                  break;
                case 1:
                  if(recordCount < 3 ){
                    columns += "END_TIME,";
                    values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
                  }else{
                    columns += "GOOUT_TIME,";
                    values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
                  }
                  break;
                case 2:
                  columns += "RETURN_TIME,";
                  values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
                  break;
                case 3:
                  columns += "END_TIME,";
                  values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
                  break;                  
              }
            }else{

              // From five stamps on, only the first and last fill START_TIME and END_TIME; the
              // stamps in between are read but not written.
              if(count == 0){
              columns += "START_TIME,";
              values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
              }
              if(count == recordCount-1){
              columns += "END_TIME,";
              values += "'" + rawDatas.getTimestamp("RECORD_DATETIME").toString() + "',";
              }
            }
            // count is the zero-based position of the stamp in RECORD_DATETIME order, which the
            // query in getTargetTimeRecord sets.
            count++;
          }
          rawDatas.close();
          // Drops the trailing comma that each appended column and value carries.
          columns = columns.substring(0, columns.length()-1);
          values = values.substring(0, values.length()-1);
          cmd = String.format(cmd, columns,msrs.getInt("EMPLOYEE_ID") ,msrs.getString("CHECK_DATE"), values );
          System.out.println(cmd);
          //ワークタイムレポートテーブルのエディット。行がなければ追加する。
          this.getDataController().execute(cmd);
        }

        // Runs for every pair, with or without stamps, so getTargetEmployee, which selects status
        // 1, does not return the pair on later runs.
        cmd = "update TIME_RECORD set STATUS = 0 where EMPLOYEE_ID = %d and CHECK_DATE='%s'";
        cmd = String.format(cmd, msrs.getInt("EMPLOYEE_ID") ,msrs.getString("CHECK_DATE"));
        this.getDataController().execute(cmd);
      }
      msrs.close();
    } catch (SQLException ex) {
      // An SQLException is logged and ends the pass; pairs not yet reached keep stamp status 1.
      Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
    }
    return;
  }

  /**
   * Returns the number of enabled stamps for the pair, or 0 when the query yields no row or fails.
   */
  private int getRecordCount(int employeeId, String checkDate){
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
  /**
   * Reads employee and date from the outer cursor's current row, so that row must be positioned
   * when this is called; returns null if reading it throws SQLException.
   */
  private ResultSet getTargetTimeRecord(ResultSet rs){
    ResultSet rvalue = null;
    try {
      int employeeId = rs.getInt("EMPLOYEE_ID");
      String dtime = rs.getString("CHECK_DATE");
      String cmd = "select EMPLOYEE_ID, CHECK_DATE, "
              + "RECORD_DATETIME, "
              + "ORGANIZATION_ID  from TIME_RECORD "
              + " where EMPLOYEE_ID = %d and CHECK_DATE = '%s' and DISABLE = 0 "
              + " order by RECORD_DATETIME ";
      cmd = String.format(cmd, employeeId, dtime);
      rvalue = this.getDataController().select(cmd);
    } catch (SQLException ex) {
      Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
    }
    return rvalue;
  }

 /**
  * GROUP BY collapses the stamps into one row per employee and check date, so several stamps on
  * one day lead to a single report update.
  */
 private ResultSet getTargetEmployee(){
   
   String cmd = "select EMPLOYEE_ID, CHECK_DATE "
           + " from TIME_RECORD where STATUS = 1 GROUP BY EMPLOYEE_ID, CHECK_DATE ";
   return this.getDataController().select(cmd);
 }

 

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
   * Returns the employee's NORMALIZE_TIME, or 1 when no row is found or the query fails; normalize
   * divides by this value.
   */
  private int getNormalizeTime(String employeeId){
      int rvalue = 1;
      String cmd = "select NORMALIZE_TIME from EMPLOYEE where EMPLOYEE_ID = %s ";
      cmd = String.format(cmd, employeeId);
      ResultSet rs = this.getDataController().select(cmd);
      try {
          if(rs.next()){
            rvalue = rs.getInt("NORMALIZE_TIME");
          }
          rs.close();
        } catch (SQLException ex) {
          Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
      return rvalue;
      
  }
  
 private String getOddRecordModifier(ResultSet timeRecord, int count){
   String rvalue= "";
   try {
     rvalue = timeRecord.getString("RECORD_DATETIME");
     timeRecord.getTimestamp("CHECK_DATE");
     Timestamp recDatetime = timeRecord.getTimestamp("RECORD_DATETIME");
     LocalDateTime targetDate = timeRecord.getTimestamp("CHECK_DATE").toLocalDateTime();
     LocalDateTime recLocDateTime = recDatetime.toLocalDateTime();
     int dayOfWeek = targetDate.getDayOfWeek().getValue();
     int orgId = timeRecord.getInt("ORGANIZATION_ID");
     String cmd = "select * from ORGANIZATION_BIZ_HOURS where ORGANIZATION_ID = %d and DAY_OF_WEEK = %d order by START_TIME ";
     cmd = String.format(cmd, orgId, dayOfWeek);
     System.out.println(cmd);
     ResultSet rs = this.getDataController().select(cmd);
     while(rs.next())
     {
        Timestamp start = rs.getTimestamp("START_TIME"); 
        LocalDateTime lstart = start.toLocalDateTime();
        lstart = lstart.withYear(recLocDateTime.getYear())
          .withMonth(recLocDateTime.getMonthValue())
          .withDayOfMonth(recLocDateTime.getDayOfMonth());

        int eNum = rs.getInt("ENTRY_NUM");

        if(recLocDateTime.isBefore(lstart)){
          if(eNum == 1)
            recDatetime = Timestamp.valueOf(lstart); 
          else{
            long diff = recDatetime.getTime() - Timestamp.valueOf(lstart).getTime();

            diff = diff / (1000*60*60);
            if(diff == 0)
              recDatetime = Timestamp.valueOf(lstart);
          }
        }
     }
     rs.close();
     recDatetime = normalize(recDatetime, count);
      rvalue = recDatetime.toString();
   } catch (SQLException ex) {
     Logger.getLogger(WorkReportEditor.class.getName()).log(Level.SEVERE, null, ex);
   }
      
   return rvalue;
  }
  
}
