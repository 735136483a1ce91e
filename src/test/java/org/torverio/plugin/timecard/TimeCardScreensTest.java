/*
 * Drives the time card screens through Wicket's tester while signed in as the admin. Organization
 * 1 and employees 1 and 2 are inserted once before all tests. Each test then adds its own punches,
 * report rows or event checks with plain SQL, opens a screen by its menu labels, and checks
 * rendered labels, markup snippets, or the database row the screen wrote. The helpers sql, punch
 * and count go straight to the shared JDBC supplier. clickCell and change act on the last rendered
 * page, so a page must have been started first. Rows from one test stay for the others, so the
 * tests mostly keep to their own day of the month or their own employee.
 */
package org.torverio.plugin.timecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.tester.FormTester;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.PasswordCripter;
import org.torverio.WebAppTest;
import org.torverio.index.Index;

/**
 * The time card screens, on rows put straight into the tables that the JSON API and the scheduled
 * jobs fill.
 */
class TimeCardScreensTest extends WebAppTest {

    /**
     * Fixed when the class loads, and every date in the tests is derived from it; for example,
     * withDayOfMonth(2) gives the second day of the month the run started in.
     */
    static final LocalDate TODAY = LocalDate.now();

    /**
     * Runs one parameterized update on its own connection from the shared supplier. Value i binds
     * to parameter i + 1 because JDBC counts parameters from 1. Try-with-resources closes the
     * statement and the connection even when the update throws.
     */
    static void sql(String sql, Object... values) throws SQLException {
        try (Connection c = jdbc().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @BeforeAll
    static void setUp() throws SQLException {
        // Signing in here holds for every test; a test that signs in as someone else must sign
        // back in as the admin.
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        // Organization 1 is its own parent. Both employees below belong to it and get distinct
        // card ids, C1 and C2.
        sql("insert into ORGANIZATION (ORGANIZATION_ID, PARENT_ID, ORGANIZATION_NAME, ORGANIZATION_KANA, ZIPCODE, ADDRESS, PHONE) values (1, 1, ?, ?, '', '', '')",
                "本社", "ほんしゃ");
        sql("insert into EMPLOYEE (EMPLOYEE_ID, ORGANIZATION_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID) values (1, 1, ?, ?, 'C1')",
                "山田太郎", "やまだたろう");
        sql("insert into EMPLOYEE (EMPLOYEE_ID, ORGANIZATION_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID) values (2, 1, ?, ?, 'C2')",
                "鈴木花子", "すずきはなこ");
    }

    /**
     * Inserts one punch for the employee in organization 1. CHECK_DATE is the first ten characters
     * of the argument, so the argument must start with yyyy-MM-dd, as in "yyyy-MM-dd HH:mm:ss".
     */
    static void punch(int employee, String datetime) throws SQLException {
        sql("insert into TIME_RECORD (EMPLOYEE_ID, ORGANIZATION_ID, CHECK_DATE, RECORD_DATETIME) values (?, 1, ?, ?)",
                employee, datetime.substring(0, 10), datetime);
    }

    /** Clicks the select link with this text in a table view. */
    static void clickCell(String table, String text) {
        // Visits the AjaxLink children of the table and stops at the first one whose selLabel
        // child renders exactly this text; stop hands that link back as the result of the visit.
        // If no link matches, link stays null.
        AjaxLink<?> link = ((MarkupContainer) tester.getComponentFromLastRenderedPage(table)).visitChildren(AjaxLink.class,
                (AjaxLink<?> l, IVisit<AjaxLink<?>> visit) -> {
                    if (text.equals(l.get("selLabel").getDefaultModelObjectAsString())) {
                        visit.stop(l);
                    }
                });
        tester.clickLink(link);
    }

    /**
     * Reads the first column of the first row as an int. The query must return a row, because the
     * result of next() is not checked. A SQL NULL reads as 0 through getInt. The tests also read
     * plain column values through it, such as STATUS, not only counts.
     */
    static int count(String sql) throws SQLException {
        try (ResultSet rs = jdbc().select(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Types into a field that sends its value by Ajax on change, as a browser does. */
    static void change(String path, String value) {
        FormComponent<?> field = (FormComponent<?>) tester.getComponentFromLastRenderedPage(path);
        // The Ajax behaviour reads its input from the current request, so the value goes into the
        // post parameters under the field's input name before the change event fires.
        tester.getRequest().getPostParameters().setParameterValue(field.getInputName(), value);
        tester.executeAjaxEvent(field, "change");
    }

    @Test
    void todaysScreenShowsTodaysPunchesOfAllEmployeesNewestFirst() throws SQLException {
        // Employee 2's 09:10 punch is later than employee 1's 08:55 punch, so with the newest
        // first 鈴木花子 must appear before 山田太郎. Yesterday's 08:00 punch must not appear at all.
        punch(1, TODAY + " 08:55:00");
        punch(2, TODAY + " 09:10:00");
        punch(1, TODAY.minusDays(1) + " 08:00:00");
        tester.startPage(Index.class);
        clickMenu("タイムカード");
        tester.assertRenderedPage(TimeCardManager.class);
        tester.assertComponent("section", TimeCardMain.class);
        String html = tester.getLastResponseAsString();
        assertTrue(html.indexOf("鈴木花子") < html.indexOf("山田太郎"), html);
        assertTrue(!html.contains(TODAY.minusDays(1) + " 08:00"), html);
        // Fires the clock's self-updating timer once by hand. The refreshed clock must show
        // today's date with slashes, yyyy/MM/dd, followed by a space.
        tester.executeBehavior(tester.getComponentFromLastRenderedPage("section:timeRecorder:clock")
                .getBehaviors(AjaxSelfUpdatingTimerBehavior.class).get(0));
        assertTrue(tester.getLastResponseAsString().contains(TODAY.toString().replace('-', '/') + " "));
        // This punch is added after the page rendered, so it shows only once the update1 button
        // reloads the list by Ajax.
        punch(2, TODAY + " 18:30:00");
        tester.executeAjaxEvent("section:recordViewForm:update1", "click");
        assertTrue(tester.getLastResponseAsString().contains("18:30:00"));
    }

    @Test
    void theRecordViewShowsAPickedEmployeesMonthDayPunchesAndSumsAndTheAdminSetsAWorkType() throws SQLException {
        LocalDate day = TODAY.withDayOfMonth(2);
        // One report row for day 2 with 8.5 normal hours, 1.5 over hours and STATUS 1. The summary
        // must format these with two decimals, as 8.50 and 1.50.
        sql("insert into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, START_TIME, END_TIME, WORK_TIME, OVER_TIME, STATUS) values (1, ?, ?, ?, 8.5, 1.5, 1)",
                day.toString(), day + " 08:30:00", day + " 18:30:00");
        punch(1, day + " 08:30:00");
        tester.startPage(Index.class);
        clickMenu("タイムカード");
        clickMenu("出勤記録の表示");
        tester.assertComponent("section", TimeCardEmployeeRecordView.class);
        // The search text 山田 must leave 山田太郎 as entry 0 of the list the next line clicks.
        change("section:employeePicker:searchName", "山田");
        tester.clickLink("section:employeePicker:employeeListViewContainer:employeeListView:0:employeeLink");
        tester.assertLabel("section:workingReportView:employeeName", "山田太郎");
        tester.assertLabel("section:workTimeSummary:worktimeNormal", "8.50");
        tester.assertLabel("section:workTimeSummary:overtime", "1.50");
        // Picking day 2 in the month table shows that date and its raw punch, 08:30:00.
        clickCell("section:workingReportView:calendarTable", "2");
        tester.assertLabel("section:rawDate", day.toString());
        assertTrue(tester.getLastResponseAsString().contains(day + " 08:30:00"));
        // Selecting the punch row shows its timestamp again with a .0 fraction appended.
        clickCell("section:rawDataView", "選択");
        assertTrue(tester.getLastResponseAsString().contains(day + " 08:30:00.0"));
        FormTester form = tester.newFormTester("section:workTimeEdit:workTimeEditPanel");
        // Radio index 1 of the work type group. After the update, the summary counts 1.00 paid
        // holiday and the day's STATUS reads 900 through count.
        form.select("typeCommandRaido", 1);
        tester.executeAjaxEvent("section:workTimeEdit:workTimeEditPanel:updateWorkType", "click");
        tester.assertLabel("section:workTimeSummary:paidholiday", "1.00");
        assertEquals(900, count("select STATUS from WORKTIME_REPORT where EMPLOYEE_ID = 1 and REC_DATE = '" + day + "'"));
    }

    /** Opens the record view on the employee found by the name. */
    static void openRecordView(String name) {
        tester.startPage(Index.class);
        clickMenu("タイムカード");
        clickMenu("出勤記録の表示");
        change("section:employeePicker:searchName", name);
        // Assumes the search leaves the wanted employee at index 0 of the list.
        tester.clickLink("section:employeePicker:employeeListViewContainer:employeeListView:0:employeeLink");
    }

    /**
     * Chooses the radio at this index in the edit panel and fires its update button by Ajax. The
     * panel must be on the last rendered page, for example after a calendar day was picked.
     */
    static void saveWorkType(int type) {
        tester.newFormTester("section:workTimeEdit:workTimeEditPanel").select("typeCommandRaido", type);
        tester.executeAjaxEvent("section:workTimeEdit:workTimeEditPanel:updateWorkType", "click");
    }

    @Test
    void aSpecialHolidayAndHolidayWorkAreSaved() throws SQLException {
        String day = TODAY.withDayOfMonth(6).toString();
        openRecordView("山田");
        // No report row for day 6 is inserted beforehand, so saving must itself produce the row
        // that the queries below read.
        clickCell("section:workingReportView:calendarTable", "6");
        saveWorkType(3);
        // Index 3 sets SPECIAL_HOLIDAY to 1, and index 4, saved next on the same day, sets
        // HOLIDAY_WORK to 1.
        assertEquals(1, count("select SPECIAL_HOLIDAY from WORKTIME_REPORT where EMPLOYEE_ID = 1 and REC_DATE = '" + day + "'"));
        saveWorkType(4);
        assertEquals(1, count("select HOLIDAY_WORK from WORKTIME_REPORT where EMPLOYEE_ID = 1 and REC_DATE = '" + day + "'"));
    }

    @Test
    void theMonthTableShowsTheDetailColumn() throws SQLException {
        // A row with only DETAIL_INFO filled. Its text must still reach the month table.
        sql("insert into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, DETAIL_INFO) values (1, ?, ?)", TODAY.withDayOfMonth(12).toString(), "電車遅延");
        openRecordView("山田");
        tester.assertContains("電車遅延");
    }

    @Test
    void anotherPickedEmployeeLeavesNothingOfThePreviousOneInTheEditor() throws SQLException {
        openRecordView("山田");
        // Picks day 8 for 山田 and then switches to 鈴木 before saving type 5. The query covers the
        // whole table, so no row of either employee may be left with OVERTIME_COMMIT set.
        clickCell("section:workingReportView:calendarTable", "8");
        change("section:employeePicker:searchName", "鈴木");
        tester.clickLink("section:employeePicker:employeeListViewContainer:employeeListView:0:employeeLink");
        saveWorkType(5);
        assertEquals(0, count("select count(*) from WORKTIME_REPORT where OVERTIME_COMMIT = 1"));
    }

    @Test
    void aMonthWithoutRowsShowsNoPaidHoliday() throws SQLException {
        // A separate employee, 5, whose only report row is one paid holiday on day 1 of this
        // month.
        sql("insert into EMPLOYEE (EMPLOYEE_ID, ORGANIZATION_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID) values (5, 1, ?, ?, 'C5')",
                "田中次郎", "たなかじろう");
        sql("insert into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, PAID_HOLIDAY) values (5, ?, 1)", TODAY.withDayOfMonth(1).toString());
        openRecordView("田中");
        tester.assertLabel("section:workTimeSummary:paidholiday", "1.00");
        // The month drop-down sends a zero-based index, so getMonthValue() % 12 picks the
        // following month. For example, month 5 gives index 5, which is month 6, and December
        // gives index 0, which is January. That month has no rows, so the summary reads 0.0.
        change("section:monthPicker:month", String.valueOf(TODAY.getMonthValue() % 12));
        tester.assertLabel("section:workTimeSummary:paidholiday", "0.0");
    }

    @Test
    void theSummaryGivesAPickedEmployeesMonthlySumsAndTheirTotal() throws SQLException {
        LocalDate month = TODAY.withDayOfMonth(1);
        // Employee 2 gets 8 hours and 0.75 over hours on days 5 and 6 of last month and on day 10
        // of this month.
        for (LocalDate day : new LocalDate[] {month.minusMonths(1).plusDays(4), month.minusMonths(1).plusDays(5), month.plusDays(9)}) {
            sql("insert into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, WORK_TIME, OVER_TIME) values (2, ?, 8, 0.75)", day.toString());
        }
        tester.startPage(Index.class);
        clickMenu("タイムカード");
        clickMenu("勤務記録サマリー");
        tester.assertComponent("section", WorkTimeSummary.class);
        // Searching 本 and choosing the first match selects 本社; the asserts below check that both
        // search fields then show the chosen full names.
        change("section:companySelecter:organizationSelecter:searchTextField", "本");
        clickCell("section:companySelecter", "選択");
        change("section:employeeSelecter:employeeSelecter:searchTextField", "鈴木");
        clickCell("section:employeeSelecter", "選択");
        tester.assertModelValue("section:employeeSelecter:employeeSelecter:searchTextField", "鈴木花子");
        tester.assertModelValue("section:companySelecter:organizationSelecter:searchTextField", "本社");
        String html = tester.getLastResponseAsString();
        // Last month's line must show 16.00, the two 8-hour days summed. The check depends on the
        // exact tab and newline layout of the rendered cells.
        assertTrue(html.contains(month.minusMonths(1).toString().substring(0, 7) + "</div>\n\t\t</td><td>\n\t\t\t<div>16.00"), html);
        // a drop-down sends its choice's index: the months from 1, the years from this year - 5
        change("section:yearMonthTo:month", String.valueOf(month.minusMonths(1).getMonthValue() - 1));
        // Index 5 is the current year, so last month in the same year gives 5. In January, last
        // month is December of the year before, which gives 4.
        change("section:yearMonthTo:year", String.valueOf(month.minusMonths(1).getYear() - TODAY.getYear() + 5));
        html = tester.getLastResponseAsString();
        // With the range ending at last month, this month's yyyy-MM is gone, and a 1.50 cell, the
        // two 0.75 over hours, is shown.
        assertTrue(!html.contains(month.toString().substring(0, 7)) && html.contains("<div>1.50</div>"), html);
    }

    @Test
    void theEventViewCountsTheMonthsChecksByDayAndADayShowsWhoCameInAndWentOut() throws SQLException {
        LocalDate day = TODAY.withDayOfMonth(3);
        tester.startPage(Index.class);
        clickMenu("タイムカード");
        clickMenu("イベント参加記録");
        for (String[] check : new String[][] {{"1", "09:00"}, {"1", "17:00"}, {"2", "10:00"}}) {
            sql("insert into EVENT_CHECK (EMPLOYEE_ID, ORGANIZATION_ID, CHECK_DATE, RECORD_DATE_TIME) values (?, 1, ?, ?)",
                    Integer.valueOf(check[0]), day.toString(), day + " " + check[1] + ":00");
        }
        // The screen was opened before the checks existed, so it is opened again by its menu item
        // to read the three inserted rows.
        clickMenu("イベント参加記録");
        tester.assertComponent("section", EventRecordView.class);
        // Day 3's line counts all three checks of both employees.
        assertTrue(tester.getLastResponseAsString().contains("<div>" + day + "</div>\n\t\t</td><td>\n\t\t\t<div>3</div>"));
        // Choosing the day lists 山田太郎 with his 09:00 check as coming in and his 17:00 check as
        // going out. 鈴木花子 has a single 10:00 check and must not be listed.
        clickCell("section:eventViewForm:eventCalendar", "選択");
        String html = tester.getLastResponseAsString();
        assertTrue(html.contains("<div>山田太郎</div>\n\t\t</td><td>\n\t\t\t<div>" + day + " 09:00:00</div>\n\t\t</td><td>\n\t\t\t<div>"
                + day + " 17:00:00</div>") && !html.contains("鈴木花子"), html);
        // Index month - 1 selects the previous month, whose view must no longer contain day 3's
        // date.
        change("section:eventViewForm:monthPicker:month", String.valueOf(day.minusMonths(1).getMonthValue() - 1));
        assertTrue(!tester.getLastResponseAsString().contains(day.toString()));
    }

    @Test
    void anEmployeeSignedInAsUserSeesTheirOwnMonthAndNoEditForm() throws SQLException {
        // User 2 is given every auth row of type USER, and employee 3 is linked to that user
        // through USER_ID.
        sql("insert into USER (USER_ID, USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) values (2, 'yamada', 'y@example.com', ?, 'k')",
                PasswordCripter.get("yamada", "pass12"));
        sql("insert into USER_AUTH_LINK (USER_ID, AUTH_ID) select 2, AUTH_ID from USER_AUTH where AUTH_TYPE = 'USER'");
        sql("insert into EMPLOYEE (EMPLOYEE_ID, ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA) values (3, 1, 2, ?, ?)", "佐藤一郎", "さとういちろう");
        sql("insert into WORKTIME_REPORT (EMPLOYEE_ID, REC_DATE, WORK_TIME) values (3, ?, 7.25)", TODAY.withDayOfMonth(4).toString());
        try {
            signIn("yamada", "pass12");
            tester.startPage(Index.class);
            clickMenu("タイムカード");
            clickMenu("出勤記録の表示");
            // Signed in as that user, the record view opens straight on employee 3 without a pick,
            // showing their own 7.25 hours.
            tester.assertLabel("section:workingReportView:employeeName", "佐藤一郎");
            tester.assertLabel("section:workTimeSummary:worktimeNormal", "7.25");
            // The edit panel is still rendered, but it is hidden with display:none.
            tester.assertContains("workTimeEditPanel\" style=\"display:none;\"");
            // posting the hidden form saves nothing
            clickCell("section:workingReportView:calendarTable", "4");
            saveWorkType(1);
            assertEquals(0, count("select count(*) from WORKTIME_REPORT where EMPLOYEE_ID = 3 and STATUS = 900"));
        } finally {
            // Runs even when an assertion fails, so the later tests keep the admin session they
            // rely on.
            signIn(ADMIN, ADMIN_PASSWORD);
        }
    }
}
