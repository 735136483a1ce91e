/*
 * Runs the job scheduler against the installed application's SCHEDULED_JOB table. One test saves a
 * new Job and checks the id it gets and the rows around it. The other starts a JobScheduler thread
 * while the table holds a job whose class cannot be loaded, and checks that the thread keeps
 * running.
 */
package org.torverio.plugin.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;

/**
 * The scheduler on the application's SCHEDULED_JOB table, which the time card plugin fills with
 * its three jobs (ids 1 to 3) when the application is installed.
 */
class JobSchedulerTest extends WebAppTest {

    @BeforeAll
    static void installed() {
        install();
    }

    @Test
    void aNewJobTakesTheNextIdAndLeavesTheOtherJobs() throws SQLException {
        Job job = new Job(jdbc());
        job.Cycle = Job.CYCLE_JOB;
        job.Day = 1;
        job.saveNextSchedule(jdbc());
        // With the three rows created at install, the new job takes id 4, and the count of 4
        // distinct JOBCLASS values shows that its class differs from the other three.
        assertEquals(4, job.ScheduledJobId);
        try (ResultSet rs = jdbc().select("select count(*), count(distinct JOBCLASS) from SCHEDULED_JOB")) {
            rs.next();
            assertEquals(4, rs.getInt(1));
            assertEquals(4, rs.getInt(2));
        }
    }

    @Test
    void aJobWhoseClassCannotBeLoadedLeavesTheSchedulerRunning() throws InterruptedException {
        // This row is deleted in the finally block, so other tests still see only the installed
        // jobs.
        jdbc().execute("insert into SCHEDULED_JOB (SCHEDULED_JOB_ID, JOBCLASS) values (99, 'org.torverio.NoSuchJob')");
        JobScheduler scheduler = new JobScheduler(jdbc());
        scheduler.start();
        try {
            Thread.sleep(1500);
            assertTrue(scheduler.isAlive());
        } finally {
            // stopJobScheduler asks the thread to end, and join waits at most 5 seconds for it
            // before the row is removed.
            scheduler.stopJobScheduler();
            scheduler.join(5000);
            jdbc().execute("delete from SCHEDULED_JOB where SCHEDULED_JOB_ID = 99");
        }
    }
}
