/*
 * Sends unsynced clock records from the local table to the server on a daemon thread, passing
 * every three seconds while running is set. start sets the flag and starts a thread only when none
 * is alive, so calling it again keeps the same loop going. The communicator and flag are volatile,
 * so the loop sees a Communicator swapped in from another thread. done stops the loop after its
 * current pass. afterSending is queued on the Swing event thread after any pass that marked rows
 * synced.
 */
package org.torverio.timcard.client;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.timcard.client.data.TimeRecordAtClient;

/**
 * 未送信の打刻記録をバックグラウンドでサーバーへ送ります。<br>
 * start は設定変更のたびに呼ばれ、動いている送信スレッドはそのまま新しい設定で送り続けます。
 */
public class Monitor {

    /**
     * 送信の間隔(ミリ秒)。
     */
    private static final long INTERVAL = 3000;

    private IJdbcSupplier supplier;
    private volatile Communicator communicator;
    private volatile boolean running;
    private Thread thread;

    public void setJdbcSupplier(IJdbcSupplier supplier) {
        this.supplier = supplier;
    }

    public void setCommunicatior(Communicator communicator) {
        this.communicator = communicator;
    }

    public synchronized void start() {
        running = true;
        // A thread that has ended is replaced, while a live one is reused. running is set before
        // this check so a live loop keeps going.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this::run, "Monitor");
            // As a daemon thread it does not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void done() {
        running = false;
    }

    /**
     * 送信した記録があった後に、Swingのイベントスレッドで呼ばれます。
     */
    public void afterSending() {
    }

    private void run() {
        while (running) {
            if (send() > 0) {
                // Hands the hook to the Swing event thread instead of calling it on this thread.
                SwingUtilities.invokeLater(this::afterSending);
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop; only a later start creates a new thread.
                return;
            }
        }
    }

    /**
     * 未送信の記録を1件ずつ送り、サーバーが受け付けた記録を同期済みにします。
     *
     * @return 同期済みにした件数
     */
    private int send() {
        TimeRecordAtClient timerecord = new TimeRecordAtClient();
        timerecord.setJdbcSupplier(supplier);
        // Rows are copied into strings and the result set is closed before any server call, so no
        // cursor stays open while the server is contacted.
        List<String[]> records = new ArrayList<>();
        try (ResultSet rs = timerecord.select(timerecord.Status.sameValueOf(TimeRecordAtClient.STATUS_UNSYNCED))) {
            while (rs.next()) {
                records.add(new String[]{
                    String.valueOf(timerecord.TimeRecordAtClientId.of(rs)),
                    timerecord.ScardId.of(rs),
                    String.valueOf(timerecord.OrganizationId.of(rs)),
                    timerecord.CheckDateTime.of(rs).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    String.valueOf(timerecord.CheckType.of(rs)),
                    timerecord.MessageKey.of(rs)});
            }
        } catch (SQLException ex) {
            // After a read failure is logged, the rows read before it are still sent.
            Logger.getLogger(Monitor.class.getName()).log(Level.SEVERE, null, ex);
        }
        int sent = 0;
        for (String[] record : records) {
            // Only a true answer marks the row synced. A false one leaves it unsynced, so it is
            // tried again on the next pass, three seconds later.
            if (communicator.record(record[1], record[2], record[3], record[4], record[5])) {
                timerecord.Status.setValue(TimeRecordAtClient.STATUS_SYNCED);
                try {
                    // record[0] is the row id as text, so this updates that single row.
                    timerecord.update(timerecord.TimeRecordAtClientId.sameValueOf(record[0]));
                    // Counted only when the local update succeeds. If the update fails, the row
                    // stays unsynced and is selected again on a later pass.
                    sent++;
                } catch (TorverioDatabaseException ex) {
                    Logger.getLogger(Monitor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return sent;
    }
}
