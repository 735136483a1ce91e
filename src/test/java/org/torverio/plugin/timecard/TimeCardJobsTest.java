/*
 * Exercises the time card plugin's start-up and its scheduled jobs inside the running test
 * application, reusing SmartCardRequestTest's company setup and its call and text helpers. punch
 * records a check-in for a card at shop 2. awaitJobs makes every scheduled job due and polls the
 * database until a query finds a row, so tests wait on the scheduler thread rather than calling
 * the calculators themselves. The test ordered last drops SCHEDULED_JOB and rebuilds it through
 * the plugin's Initializer. Because of @TestMethodOrder, the unordered tests run before it while
 * the table still exists.
 */
package org.torverio.plugin.timecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.torverio.plugin.timecard.SmartCardRequestTest.call;
import static org.torverio.plugin.timecard.SmartCardRequestTest.text;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.wicket.serialize.java.JavaSerializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The time card plugin's start, its scheduled calculations as the running application runs them,
 * and the error mails.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimeCardJobsTest extends WebAppTest {

    static String apikey;

    @BeforeAll
    static void setUp() throws SQLException {
        apikey = SmartCardRequestTest.setUpCompany();
    }

    static void punch(String card, LocalDate day, String time) throws Exception {
        // day + " " + time gives "yyyy-MM-dd HH:mm:ss", since LocalDate prints in ISO form.
        assertEquals("RECORDED", call("method", "record", "apikey", apikey, "cardid", card, "orgid", "2",
                "checktype", "1", "datetime", day + " " + time, "msgkey", "").get("RESULT").asText());
    }

    /** Makes the scheduled jobs due and waits until the query finds a row. */
    static void awaitJobs(String sql) throws Exception {
        // Setting NEXT_QUE to now on every row makes all jobs due at once, including ones already
        // run.
        jdbc().execute("update SCHEDULED_JOB set NEXT_QUE = CURRENT_TIMESTAMP");
        // It polls up to 100 times at 200 ms intervals, about 20 seconds in all, and then
        // assertTrue fails with the query as its message.
        for (int i = 0; i < 100 && text(sql) == null; i++) {
            Thread.sleep(200);
        }
        assertTrue(text(sql) != null, sql);
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: it drops the table that the running scheduler reads
    void thePluginStartRegistersItsMenusAndJobsInWhateverOrderTheInitializersRun() throws Exception {
        // The plugin start must have added these six menu keys and its three autojob rows.
        assertEquals("6", text("select count(*) from MENU where MENU_KEY in ('toTimeCard', '000_toTop', "
                + "'001_toTimeCardMain', '004_toEmployeeRecordView', '005_toWorkTimeSummary', '006_toEventRecordView')"));
        assertEquals("3", text("select count(*) from SCHEDULED_JOB where JOBCLASS like 'org.torverio.plugin.timecard.autojob.%'"));
        // found before the core Initializer, that creates SCHEDULED_JOB too
        jdbc().execute("drop table SCHEDULED_JOB");
        // initDb creates the table again, and the test expects job id 2 to be the
        // WorkTimeCalculator.
        Initializer initializer = new Initializer();
        initializer.setJdbcBinder(application);
        initializer.initDb();
        assertEquals("org.torverio.plugin.timecard.autojob.WorkTimeCalculator",
                text("select JOBCLASS from SCHEDULED_JOB where SCHEDULED_JOB_ID = 2"));
    }

    @Test
    void theEmployeeFileMayEndWithABlankLine() throws Exception {
        // webapp is the test application's root; the file is deleted in the finally block even
        // when the insert throws.
        Path file = webapp.resolve("WEB-INF/var/employee/employee.txt");
        Files.createDirectories(file.getParent());
        // The tab-separated fields are organization id, name, kana, card, email and password, and
        // the content ends with an extra blank line.
        Files.write(file, "2\ttanaka\tタナカ\tC7\ttanaka@example.com\tpass12\n\n".getBytes(StandardCharsets.UTF_8));
        try {
            Initializer initializer = new Initializer();
            initializer.setJdbcBinder(application);
            initializer.insertEmployeeData();
        } finally {
            Files.delete(file);
        }
        assertEquals("tanaka", text("select EMPLOYEE_NAME from EMPLOYEE where SCARD_ID = 'C7'"));
    }

    @Test
    void theSchedulerTurnsPunchesIntoHoursAndRecomputesACorrectedDay() throws Exception {
        // C2 is EMPLOYEE_ID 2; a day 20 days back punched from 08:50 to 18:10 is expected to give
        // a WORK_TIME of 8.0 once the report reaches STATUS 3.
        LocalDate day = LocalDate.now().minusDays(20);
        punch("C2", day, "08:50:00");
        punch("C2", day, "18:10:00");
        String report = "select WORK_TIME from WORKTIME_REPORT where EMPLOYEE_ID = 2 and REC_DATE = '" + day + "'";
        awaitJobs(report + " and STATUS = 3");
        assertEquals(8.0, Double.parseDouble(text(report)));

        String end = text("select TIME_RECORD_ID from TIME_RECORD where RECORD_DATETIME = '" + day + " 18:10:00'");
        // The 18:10 end is moved to 20:10, and the test then waits for the day to be recomputed
        // with OVER_TIME 2 while WORK_TIME stays 8.0.
        assertEquals("SUCCESS", call("method", "overwrite", "apikey", apikey, "authorid", "C1", "orgid", "2",
                "timerecordid", end, "newtime", day + " 20:10:00").get("STATUS").asText());
        awaitJobs(report.replace("WORK_TIME", "OVER_TIME") + " and STATUS = 3 and OVER_TIME = 2");
        assertEquals(8.0, Double.parseDouble(text(report)));
    }

    @Test
    void theErrorPickerMailsEachEmployeeTheDaysWithFaultyPunches() throws Exception {
        LocalDate day = LocalDate.now().minusDays(3);
        // A single check-in for C1 (EMPLOYEE_ID 1) leaves the day faulty, which the calculation
        // marks with STATUS 999.
        punch("C1", day, "09:00:00");
        awaitJobs("select STATUS from WORKTIME_REPORT where EMPLOYEE_ID = 1 and STATUS = 999");

        GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("timecard@example.com", "mailpw");
        smtp.start();
        try {
            // The mail settings are merged straight into MAIL_SETTING so that they point at this
            // GreenMail server.
            String[][] settings = {{"SMTP_SERVER", "127.0.0.1"}, {"PORT", String.valueOf(smtp.getSmtp().getPort())},
                {"DEFAULT_TIMEOUT", "10000"}, {"SYSTEM_MAIL_SENDER", "timecard@example.com"},
                {"DOMAIN", "example.com"}, {"PASSWORD", "mailpw"}};
            for (String[] setting : settings) {
                jdbc().execute("merge into MAIL_SETTING (\"KEY\", \"VALUE\") values ('" + setting[0] + "', '" + setting[1] + "')");
            }
            // groupid=2 selects shop 2, and only C1's holder gets a mail, for the faulty day
            // above.
            tester.executeUrl("wicket/bookmarkable/org.torverio.plugin.timecard.ErrorPicker?groupid=2");
            tester.assertRenderedPage(ErrorPicker.class);
            // the page store keeps the page, so that its menu links work
            assertNotNull(new JavaSerializer("test").serialize(tester.getLastRenderedPage()));
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("yamada@example.com", mails[0].getAllRecipients()[0].toString());
            String text = (String) ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent();
            assertTrue(text.startsWith("山田 様の打刻記録にエラーが見つかりました"), text);
            // The body lists the faulty day followed by " .".
            assertTrue(text.contains(day + " ."), text);
        } finally {
            smtp.stop();
        }
    }
}
