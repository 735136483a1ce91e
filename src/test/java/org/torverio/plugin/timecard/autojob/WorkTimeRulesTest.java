/*
 * Runs WorkReportEditor, WorkTimeCalculator and LateTimeCalculator directly against the test
 * database and reads back the WORKTIME_REPORT row of employee 1 for one day. The company comes
 * from SmartCardRequestTest.setUpCompany. Each report call first moves the shared static day
 * forward one day, so every case, in any test order, writes to and reads from its own row.
 */
package org.torverio.plugin.timecard.autojob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;
import org.torverio.plugin.timecard.SmartCardRequestTest;

/**
 * The three calculation jobs, run in the scheduler's order on hand-made punches of employee 1
 * (shop 2, NORMALIZE_TIME 30), each case on its own day.
 */
class WorkTimeRulesTest extends WebAppTest {

    /**
     * Starting point only: report advances it before each use, so no case uses this day itself.
     */
    static LocalDate day = LocalDate.of(2026, 6, 1);

    @BeforeAll
    static void setUp() throws SQLException {
        SmartCardRequestTest.setUpCompany();
        // the running scheduler stays out of these runs
        jdbc().execute("update SCHEDULED_JOB set DISABLE = 1");
    }

    /** Records the punches on the next day as new ones and runs the jobs; answers "work break over late status". */
    static String report(String... times) throws SQLException {
        day = day.plusDays(1);
        for (String time : times) {
            // STATUS 1 is what the jobs treat as a new punch; the date and time are put into the
            // SQL text as strings.
            jdbc().execute("insert into TIME_RECORD (EMPLOYEE_ID, ORGANIZATION_ID, CHECK_DATE, RECORD_DATETIME, STATUS)"
                    + " values (1, 2, '" + day + "', '" + day + " " + time + "', 1)");
        }
        return run();
    }

    static String run() throws SQLException {
        new WorkReportEditor(jdbc()).execute();
        new WorkTimeCalculator(jdbc()).execute();
        new LateTimeCalculator(jdbc()).execute();
        // Reads the one row of the current day. rs.next() is not checked, so the jobs must have
        // written that row.
        try (ResultSet rs = jdbc().select("select WORK_TIME, BREAKE_TIME, OVER_TIME, LATENIGHT_TIME, STATUS"
                + " from WORKTIME_REPORT where EMPLOYEE_ID = 1 and REC_DATE = '" + day + "'")) {
            rs.next();
            // Hours with two decimals and the status as an int, for example "5.00 0.00 0.00 0.00
            // 3".
            return String.format("%.2f %.2f %.2f %.2f %d", rs.getDouble(1), rs.getDouble(2), rs.getDouble(3),
                    rs.getDouble(4), rs.getInt(5));
        }
    }

    @Test
    void startRoundsUpAndEndDownToTheNormalizeTimeAndShortDaysGetNoBreak() throws SQLException {
        // 08:50 rounds up to 09:00 and 14:20 rounds down to 14:00, giving 5 hours with no break
        // and status 3.
        assertEquals("5.00 0.00 0.00 0.00 3", report("08:50:00", "14:20:00"));
    }

    @Test
    void goingOutAndReturningBreakInStartedHalfHours() throws SQLException {
        // 09:00 to 18:00 is 9 hours. The 40-minute outing counts as two started half hours, a 1.00
        // break, which leaves 8.00. Next, 09:00 to 17:00 with a 30-minute outing counts one half
        // hour, 0.50, which leaves 7.50.
        assertEquals("8.00 1.00 0.00 0.00 3", report("09:00:00", "12:00:00", "12:40:00", "18:00:00"));
        assertEquals("7.50 0.50 0.00 0.00 3", report("09:00:00", "12:00:00", "12:30:00", "17:00:00"));
    }

    @Test
    void hoursPastEightAreOverTimeAndHoursPastTwentyTwoLateNight() throws SQLException {
        // 09:00 to 23:00 is 14 hours. Less a 1-hour break that leaves 13: 8 hours of work, and the
        // 5 beyond that split as 4 over-time hours before 22:00 and 1 late-night hour from 22:00
        // to 23:00.
        assertEquals("8.00 1.00 4.00 1.00 3", report("09:00:00", "23:00:00"));
    }

    @Test
    void aDayWithOneOrThreePunchesIsFaultyUntilCorrected() throws SQLException {
        // The status is the fifth field of the answer.
        assertEquals(999, Integer.parseInt(report("09:00:00").split(" ")[4]));
        assertEquals(999, Integer.parseInt(report("09:00:00", "12:00:00", "18:00:00").split(" ")[4]));
        // removing the middle punch, as SmartCardRequest's remove does
        jdbc().execute("update TIME_RECORD set DISABLE = 1, STATUS = 1 where RECORD_DATETIME = '" + day + " 12:00:00'");
        // With 12:00 disabled, the remaining 09:00 and 18:00 punches give 9 hours less a 1-hour
        // break. run does not advance the day, so it recalculates the same row.
        assertEquals("8.00 1.00 0.00 0.00 3", run());
    }

    @Test
    void anEarlyStartCountsFromTheShopsOpeningTime() throws SQLException {
        // Uses the next case's day because report advances day before it inserts the punches.
        // getValue counts Monday as 1.
        int weekday = day.plusDays(1).getDayOfWeek().getValue();
        jdbc().execute("insert into ORGANIZATION_BIZ_HOURS (ORGANIZATION_ID, DAY_OF_WEEK, ENTRY_NUM, START_TIME, END_TIME)"
                + " values (2, " + weekday + ", 1, '09:00:00', '18:00:00')");
        // The 08:20 start counts from the 09:00 opening, and 09:00 to 17:00 is 8 hours less a
        // 1-hour break, which gives 7.00.
        assertEquals("7.00 1.00 0.00 0.00 3", report("08:20:00", "17:00:00"));
    }
}
