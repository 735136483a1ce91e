/*
 * Shows one employee's monthly totals from WORKTIME_REPORT: worked days, normal hours, overtime,
 * late-night time and paid holidays. drawContent creates the five labels and must run before
 * drawSummary, which runs one aggregate query for the month and writes its results into them.
 */
package org.torverio.plugin.timecard.component;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

public class WorkTimeSummary extends TorverioContentHolder {

    private Label workdaycount;
    private Label worktimeNormal;
    private Label overtime;
    private Label latetime;
    private Label paidholiday;
    private int employeeId = -1;
    private int year = -1;
    private int month = -1;

    public WorkTimeSummary(String id, TorverioPage page) {
        super(id, page);
    }

    /*
    勤務集計の転記
     */
    public void drawSummary(int employeeId, int year, int month) {
        try {
            LocalDate start = LocalDate.of(year, month, 1);
            // The range runs from the first of the month up to, but not including, the first of
            // the next, e.g. 2024-12 gives '2024-12-01' to '2025-01-01'.
            LocalDate end = start.plusMonths(1);
            // RECCOUNT counts only rows with WORK_TIME above 0, while the where clause also lets
            // rows with only a paid holiday into the sums. An aggregate without GROUP BY yields
            // one row even when nothing matches.
            String cmd = "select \n"
                    + "    sum(case when WORK_TIME > 0 THEN 1 else 0 end) RECCOUNT,\n"
                    + "    convert(SUM(WORK_TIME), decimal(18,2)) WTIME,\n"
                    + "    convert(SUM(OVER_TIME), decimal(18,2)) OTIME,\n"
                    + "    convert(SUM(LATENIGHT_TIME), decimal(18,2)) LNTIME, \n"
                    + "    convert(SUM(PAID_HOLIDAY), decimal(18,2)) PAIDH \n"
                    + " FROM WORKTIME_REPORT\n"
                    + " where \n"
                    + "    REC_DATE >= '%s' and REC_DATE < '%s' and\n"
                    + "    EMPLOYEE_ID =%d and (WORK_TIME > 0 or PAID_HOLIDAY > 0) ";
            cmd = String.format(cmd,start.toString(),end.toString(),employeeId);
            ResultSet rs = getDataController().select(cmd);
            if(rs.next()){
                workdaycount.setDefaultModelObject(rs.getString("RECCOUNT"));
                // With no matching rows the sums are NULL and getInt reads RECCOUNT as 0, so the
                // times show 0.0 rather than calling toString on null. Otherwise they show two
                // decimals, e.g. 7.50.
                if(rs.getInt("RECCOUNT") >0){
                    worktimeNormal.setDefaultModelObject(rs.getBigDecimal("WTIME").toString());
                    overtime.setDefaultModelObject(rs.getBigDecimal("OTIME").toString());
                    latetime.setDefaultModelObject(rs.getBigDecimal("LNTIME").toString());
                }else{
                    worktimeNormal.setDefaultModelObject("0.0");
                    overtime.setDefaultModelObject("0.0");
                    latetime.setDefaultModelObject("0.0");
                }
                // PAIDH is checked on its own because a month with only paid holidays has RECCOUNT
                // 0 yet a non-null PAIDH; for example, two half days give 1.00.
                BigDecimal paidh = rs.getBigDecimal("PAIDH");
                // PAIDH is NULL when no rows match. The label then shows zero like the others.
                if(paidh!=null){
                    paidholiday.setDefaultModelObject(rs.getBigDecimal("PAIDH").toString());
                }else{
                    paidholiday.setDefaultModelObject("0.0");
                }
            }
        } catch (SQLException ex) {
            // Errors are only logged, and the labels keep their earlier text.
            Logger.getLogger(WorkTimeSummary.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    @Override
    public void drawContent() {
        workdaycount = new Label("workdaycount", Model.of(""));
        add(workdaycount);
        worktimeNormal = new Label("worktimeNormal", Model.of(""));
        add(worktimeNormal);
        overtime = new Label("overtime", Model.of(""));
        add(overtime);
        latetime = new Label("latetime", Model.of(""));
        add(latetime);
        paidholiday = new Label("paidholiday",Model.of(""));
        add(paidholiday);
    }

    @Override
    public String getTitle() {
        return getSentence("勤務集計結果");
    }

    @Override
    public void initializeMenu() {
    }

}
