/*
 * Shows one employee's working-time report for a single month: drawContent builds year, month,
 * employee id and name labels plus a calendar table, and drawWorkingReport fills the calendar from
 * WORKTIME_REPORT rows for the chosen month. The labels' models hold the view's state, so the
 * getters parse numbers back out of label text. drawContent must run before any setter or
 * drawWorkingReport, because the labels and the table are created there. Row clicks in the
 * calendar are passed on to the abstract onRowClicked for subclasses to handle.
 */
package org.torverio.plugin.timecard.component;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.components.tableview.Record;

/**
 * 月別の勤務表を表示する画面
 */
public abstract class WorkingReportView extends TorverioContentHolder {

    /**
     * Created in drawContent; until then this and the other component fields are null.
     */
    private Label year;
    private Label month;
    private Label employeeId;
    private Label employeeName;
    private CalendarTable calendarTable;

    public WorkingReportView(String id, TorverioPage page) {
        super(id, page);
    }

    public void setYear(int year) {
        this.year.setDefaultModel(Model.of(year));
    }

    /**
     * Parses the label's model text, so it throws NumberFormatException if the model holds
     * something that is not an integer.
     */
    public int getYear() {
        return Integer.parseInt(year.getDefaultModelObjectAsString());
    }

    public void setMonth(int month) {
        this.month.setDefaultModel(Model.of(month));
    }

    public int getMonth() {
        return Integer.parseInt(month.getDefaultModelObjectAsString());
    }

    public int getEmployeeId() {
        return Integer.parseInt(employeeId.getDefaultModelObjectAsString());
    }

    /**
     * Stores the id, then looks the employee up and copies EMPLOYEE_NAME into the name label; if
     * no row matches, the previous name stays shown, and a SQLException is only logged.
     */
    public void setEmployeeId(int eid) {
        employeeId.setDefaultModel(Model.of(eid));
        String cmd = "select EMPLOYEE_ID, EMPLOYEE_NAME from EMPLOYEE where EMPLOYEE_ID = %d ";
        cmd = String.format(cmd, eid);
        ResultSet rs = this.getDataController().select(cmd);
        try {
            if (rs.next()) {
                String ename = rs.getString("EMPLOYEE_NAME");
                employeeName.setDefaultModel(Model.of(ename));
            }
        } catch (SQLException ex) {
            Logger.getLogger(WorkingReportView.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    @Override
    public void drawContent() {
        // Year and month start at the current date, so the view opens on the current month.
        LocalDate currdate = LocalDate.now();
        int curryear = currdate.getYear();
        int currmonth = currdate.getMonthValue();
        year = new Label("year", Model.of(curryear));
        this.add(year);
        month = new Label("month", Model.of(currmonth));
        this.add(month);
        // Starts at -1 so that assertParameter refuses to draw until a real id is set.
        employeeId = new Label("employeeId", Model.of("-1"));
        this.add(employeeId);
        employeeName = new Label("employeeName", Model.of(""));
        this.add(employeeName);
        calendarTable = new CalendarTable("calendarTable", page) {
            @Override
            public void onRecordSelected(AjaxRequestTarget target, Record record) {
                WorkingReportView.this.onRowClicked(target, selected);
            }

        };
        // 31 rows per page keeps even the longest month on a single page.
        calendarTable.setItemsPerPage(31l);
        this.add(calendarTable);
    }

    @Override
    public String getTitle() {
        return getSentence("勤務表");
    }

    @Override
    public void initializeMenu() {
        // nothing to do
    }

    public void drawWorkingReport() {
        if (assertParameter()) {// パラメーターチェック
            calendarTable.drawCalendar(getYear(), getMonth());
            calendarTable.setDayFieldName(getSentence("日付"));
            // The range is half-open, from the 1st of the month up to but not including the 1st of
            // the next month; for month 12 the upper bound rolls over to January 1 of the
            // following year.
            LocalDate from = LocalDate.of(getYear(), getMonth(), 1);
            LocalDate to = from.plusMonths(1);
            String cmd = "Select REC_DATE 日付,\n"
                    + " formatdatetime(START_TIME,'HH:mm') 開始,\n"
                    + " formatdatetime(GOOUT_TIME,'HH:mm') 外出,\n"
                    + " formatdatetime(RETURN_TIME,'HH:mm') 帰着,\n"
                    + " formatdatetime(END_TIME,'HH:mm') 退出,\n"
                    + " convert(WORK_TIME, decimal(18,2)) 勤務時間,\n"
                    + " convert(BREAKE_TIME, decimal(18,2)) 休憩,\n"
                    + " convert(OVER_TIME, decimal(18,2)) 残業,\n"
                    + " convert(LATENIGHT_TIME,decimal(18,2)) 深夜,\n"
                    + "OVERTIME_COMMIT 残報,\n"
                    + "convert(PAID_HOLIDAY, decimal(18,2)) 有休,\n"
                    + "SPECIAL_HOLIDAY 特休,\n" 
                    + "HOLIDAY_WORK  休出,\n"
                    + " STATUS, DETAIL_INFO 詳細\n"
                    + "from WORKTIME_REPORT where EMPLOYEE_ID = %d and "
                    + " REC_DATE >= '%s' and REC_DATE < '%s' ";
            // Dates are written without zero padding, so year Y and month 3 give the lower bound
            // Y-3-1.
            cmd = String.format(cmd, Integer.parseInt(employeeId.getDefaultModelObjectAsString()),
                    String.format("%d-%d-%d",
                            from.getYear(), from.getMonthValue(),
                            from.getDayOfMonth()),
                    String.format("%d-%d-%d",
                            to.getYear(), to.getMonthValue(),
                            to.getDayOfMonth()));
            calendarTable.select(cmd);
        }
    }

    public abstract void onRowClicked(AjaxRequestTarget target, Record record);

    /**
     * Returns true only when the year is below 9999, the month is below 99 and the employee id is
     * positive; the result is also printed to standard output.
     */
    private boolean assertParameter() {
        boolean rvalue = false;
        if (Integer.parseInt(year.getDefaultModelObjectAsString()) < 9999
                && Integer.parseInt(month.getDefaultModelObjectAsString()) < 99
                && Integer.parseInt(employeeId.getDefaultModelObjectAsString()) > 0) {
            rvalue = true;
        }
        System.out.println("ASSERT PARAM : " + rvalue);
        return rvalue;
    }
}
