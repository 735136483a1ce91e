/*
 * Exercises the time card client's Swing panels headless, along with its sync with the server. The
 * Wicket tester is served over a local HttpServer, so the client's real HTTP calls reach
 * SmartCardRequest inside the tester. startServer installs the application, adds the shop 本店 with
 * employees on cards CARD1 and CARD2, and fills the client's in-memory H2 database with the URL,
 * the API key and the shop id. The tests run in @Order sequence and share state: the punch stored
 * in order 2 is sent by the monitor in order 3, then listed and changed by the correction panel in
 * orders 4 and 9.
 */
package org.torverio.timcard.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.wicket.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;
import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.Jdbc;
import org.torverio.timcard.client.data.Attributes;
import org.torverio.timcard.client.data.EmployeeAtClient;
import org.torverio.timcard.client.data.TimeRecordAtClient;

import com.sun.net.httpserver.HttpServer;

/**
 * The time card client's panels and sync, headless, against the web application's SmartCardRequest
 * served over real HTTP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimeCardClientTest extends WebAppTest {

    static {
        // Set in the static initializer so it is in place before any AWT class reads it. Dialogs
        // then throw HeadlessException, which order 4 expects.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Wicket's bookmarkable path of the class, which executeUrl resolves against the tester's
     * root.
     */
    static final String API_PATH = "wicket/bookmarkable/org.torverio.plugin.timecard.SmartCardRequest";

    /**
     * Set once in startServer and read by the tests: the full API URL, the admin's API key and the
     * new shop's organization id.
     */
    static HttpServer server;
    static String url;
    static String apiKey;
    static int shopId;
    /** The client's own database. */
    static IJdbcSupplier local = () -> new Jdbc("jdbc:h2:mem:timecardclient;DB_CLOSE_DELAY=-1");

    @BeforeAll
    static void startServer() throws Exception {
        // Binds to a free port on localhost. A backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", freePort()), 0);
        server.createContext("/", exchange -> {
            // The whole form body is split into name=value pairs, each decoded from UTF-8. A pair
            // without = gets an empty value.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply;
            // Requests arrive on the server's threads, so every use of the single tester is
            // serialized on it.
            synchronized (tester) {
                // the tester's application and session, as on the thread that made it
                ThreadContext.setApplication(application);
                ThreadContext.setSession(tester.getSession());
                tester.getRequest().setMethod("POST");
                for (String pair : body.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    tester.getRequest().getPostParameters().setParameterValue(nameValue[0],
                            URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
                }
                // Drops the leading slash so the tester resolves the path against its own root.
                tester.executeUrl(exchange.getRequestURI().toString().substring(1));
                reply = tester.getLastResponseAsString().getBytes(StandardCharsets.UTF_8);
            }
            // Always answers 200 with whatever the tester rendered. The length is the byte count
            // of the UTF-8 body.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/" + API_PATH;
        install();
        // The admin's API key, which the client stores below as its KEY_API attribute.
        apiKey = value("select USER_APIKEY from USER where USER_ACCOUNT = 'admin'");
        jdbc().execute("insert into ORGANIZATION (ORGANIZATION_NAME, ORGANIZATION_KANA, ZIPCODE, ADDRESS, PHONE)"
                + " values ('本店', 'ホンテン', '100-0001', '東京', '03-0000-0000')");
        // The shop just inserted holds the highest organization id.
        shopId = Integer.parseInt(value("select max(ORGANIZATION_ID) from ORGANIZATION"));
        // as the members screen adds the admin to the company
        jdbc().execute("update ORGANIZATION_USER_LINK set ORGANIZATION_ID = " + shopId + " where USER_ID = 1");
        // Both employees are linked to user 1, the admin. Their cards, CARD1 and CARD2, are the
        // ones the client tests read.
        jdbc().execute("insert into EMPLOYEE (ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID)"
                + " values (" + shopId + ", 1, '山田', 'ヤマダ', 'CARD1')");
        jdbc().execute("insert into EMPLOYEE (ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID)"
                + " values (" + shopId + ", 1, '佐藤', 'サトウ', 'CARD2')");
        // The client tables live in the shared local database, and later tests read and write
        // these rows.
        new EmployeeAtClient().alterOrCreateTable(local);
        new TimeRecordAtClient().alterOrCreateTable(local);
        Attributes attributes = new Attributes();
        attributes.alterOrCreateTable(local);
        attributes.setAttributeValue(Attributes.KEY_URL, url);
        attributes.setAttributeValue(Attributes.KEY_API, apiKey);
        attributes.setAttributeValue(Attributes.KEY_SHOP_ID, String.valueOf(shopId));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Reads the first column of the first row as a string from the server's database. The row must
     * exist.
     */
    static String value(String sql) throws SQLException {
        try (ResultSet rs = jdbc().select(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** The components of this type under the container, in layout order. */
    static <T> List<T> find(Container container, Class<T> type) {
        // Depth first: a matching container is added before its own matches, and every container
        // is searched whether it matches or not.
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container c) {
                found.addAll(find(c, type));
            }
        }
        return found;
    }

    static String localValue(String sql) throws SQLException {
        try (ResultSet rs = local.getJdbc().select(sql)) {
            // Null when the client's database has no such row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static <T extends AbstractButton> T button(Container container, Class<T> type, String text) {
        // First button of the type whose text is exactly this. get() throws NoSuchElementException
        // when no button has it.
        return find(container, type).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    /**
     * Keeps whatever communicator a panel hands it, so a test can check which communicator the
     * panel set.
     */
    static class Form implements ICommunicatorContainer {
        Communicator communicator;

        @Override
        public Communicator getCommunicator() {
            return communicator;
        }

        @Override
        public void setCommunicator(Communicator communicator) {
            this.communicator = communicator;
        }
    }

    @Test
    @Order(1)
    void settingsAreSavedWithAShopFromTheServerListAndHandOnANewCommunicator() throws SQLException {
        // A separate in-memory database, so this test starts with no saved attributes.
        IJdbcSupplier fresh = () -> new Jdbc("jdbc:h2:mem:settings;DB_CLOSE_DELAY=-1");
        Attributes attributes = new Attributes();
        attributes.alterOrCreateTable(fresh);
        // A one-element array, so the anonymous panel can increment it.
        int[] changes = {0};
        ControlPanel panel = new ControlPanel() {
            @Override
            public void onSettingChanged() {
                changes[0]++;
            }
        };
        Form form = new Form();
        panel.setParentForm(form);
        panel.setJdbcSupplier(fresh);
        panel.setCommunicator(new Communicator(fresh));
        // the first start: nothing saved and no server to ask
        panel.loadSetting();
        assertEquals("", panel.getNfcpyPath());
        // Loading counts as one settings change even with nothing saved.
        assertEquals(1, changes[0]);

        // The fields in layout order: server URL, API key, reader script path.
        List<JTextField> fields = find(panel, JTextField.class);
        fields.get(0).setText(url);
        fields.get(1).setText(apiKey);
        fields.get(2).setText("/opt/reader.py");
        JButton save = button(panel, JButton.class, "保存");
        save.doClick();
        // Saving hands the form a new communicator, which reports itself alive against the test
        // server and counts as the second change.
        assertTrue(form.communicator.isAlived());
        assertEquals(2, changes[0]);
        assertEquals(url, attributes.getAttributeValue(Attributes.KEY_URL));
        assertEquals("/opt/reader.py", attributes.getAttributeValue(Attributes.KEY_NFCPY_PATH));
        JComboBox<?> shops = find(panel, JComboBox.class).get(0);
        // The server lists exactly one shop, 本店.
        assertEquals(1, shops.getItemCount());
        shops.setSelectedItem("本店");
        // Saving again with the shop selected stores its id and its name.
        save.doClick();
        assertEquals(String.valueOf(shopId), panel.getShopId());
        assertEquals("本店", attributes.getAttributeValue(Attributes.KEY_SHOP_NAME));

        // a key the server refuses lists no shop, and the saved shop stays
        fields.get(1).setText("wrong");
        save.doClick();
        assertEquals(0, shops.getItemCount());
        assertTrue(form.communicator.getShopList().isEmpty());
        assertEquals(String.valueOf(shopId), panel.getShopId());
    }

    @Test
    @Order(2)
    void aCardReadIsStoredUnsyncedForTheShopAndTheSignalShowsTheReader() throws SQLException {
        TimeRecorder recorder = new TimeRecorder();
        recorder.setJdbcSupplier(local);
        CardReader reader = new CardReader() {
            @Override
            public void onIdRead(String id) {
            }
        };
        reader.setCardReaderProcedure(recorder);
        // A blue signal shows 読取可 on the recorder's signal label.
        reader.setSignalBlue();
        assertEquals("読取可", recorder.getSignal().getText());
        recorder.doProcess("CARD1");
        // NOBODY matches no employee, yet both reads are stored locally; order 3 shows the server
        // refusing that row.
        recorder.doProcess("NOBODY");
        // CARD1's row carries the shop id, check type -1 and status 1, the unsynced state that
        // order 3 looks for.
        assertEquals(shopId + " -1 1", localValue("select ORGANIZATION_ID || ' ' || CHECK_TYPE || ' ' || STATUS"
                + " from TIME_RECORD_AT_CLIENT where SCARD_ID = 'CARD1'"));
    }

    @Test
    @Order(3)
    void theMonitorSendsUnsyncedRowsAndKeepsTheOnesTheServerRefuses() throws Exception {
        IJdbcSupplier offline = () -> new Jdbc("jdbc:h2:mem:offline;DB_CLOSE_DELAY=-1");
        Attributes attributes = new Attributes();
        attributes.alterOrCreateTable(offline);
        // A free port with nothing listening, so every send through this communicator fails.
        attributes.setAttributeValue(Attributes.KEY_URL, "http://localhost:" + freePort() + "/");
        CountDownLatch sent = new CountDownLatch(1);
        Monitor monitor = new Monitor() {
            @Override
            public void afterSending() {
                sent.countDown();
            }
        };
        monitor.setJdbcSupplier(local);
        // a server that does not answer leaves the rows and the monitor running; start comes again
        // with each settings change
        monitor.setCommunicatior(new Communicator(offline));
        monitor.start();
        monitor.start();
        // Gives the monitor time to try and fail before the status is checked.
        Thread.sleep(1000);
        assertEquals("1", localValue("select STATUS from TIME_RECORD_AT_CLIENT where SCARD_ID = 'CARD1'"));
        // A communicator on the local database, whose URL is the test server, so the next send can
        // succeed.
        monitor.setCommunicatior(new Communicator(local));
        // Waits up to 20 seconds for afterSending before failing.
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        monitor.done();
        // Status 0 marks CARD1's row as sent, while NOBODY's row keeps status 1.
        assertEquals("0", localValue("select STATUS from TIME_RECORD_AT_CLIENT where SCARD_ID = 'CARD1'"));
        assertEquals("1", localValue("select STATUS from TIME_RECORD_AT_CLIENT where SCARD_ID = 'NOBODY'"));
        // The time the server stored matches the client's check time, both formatted to the second
        // as text.
        assertEquals(localValue("select FORMATDATETIME(CHECK_DATE_TIME, 'yyyy-MM-dd HH:mm:ss') from TIME_RECORD_AT_CLIENT"
                + " where SCARD_ID = 'CARD1'"), value("select FORMATDATETIME(RECORD_DATETIME, 'yyyy-MM-dd HH:mm:ss')"
                + " from TIME_RECORD where ORGANIZATION_ID = " + shopId));
    }

    /** The correction tab's panel of the shop, after the approver CARD1 and the employee CARD2 touched it. */
    static ModifyPanel approvedModifyPanel() {
        ModifyPanel panel = new ModifyPanel();
        Form form = new Form();
        form.communicator = new Communicator(local);
        panel.setcContainer(form);
        panel.setComunicator(form.communicator);
        panel.setJdbcSupplier(local);
        panel.setOrgId(String.valueOf(shopId));
        // Called before the card reads, as when the tab is shown.
        panel.onVisible();
        panel.doProcess("CARD1");
        panel.doProcess("CARD2");
        return panel;
    }

    @Test
    @Order(4)
    void anApproverAddsAndRemovesAPunchOfTheEmployeeOnTheServer() throws SQLException {
        ModifyPanel panel = approvedModifyPanel();
        List<String> names = find(panel, JLabel.class).stream().map(JLabel::getText).toList();
        // Both employees' names appear as labels once the approver and the employee have been
        // read.
        assertTrue(names.contains("山田") && names.contains("佐藤"));
        // the calendar's day button shows the day through TimeCardClient.actionPerformed
        panel.showRecordsOf(LocalDate.now());
        JTable table = find(panel, JTable.class).get(0);
        // Only the punch synced in order 3 is dated today.
        assertEquals(1, table.getRowCount());

        // The add toggle chooses the action, and the send button posts it to the server.
        button(panel, JToggleButton.class, "追加").doClick();
        JButton send = button(panel, JButton.class, "登録");
        // headless, the message "追加しました。" cannot open
        assertThrows(HeadlessException.class, send::doClick);
        panel.showRecordsOf(LocalDate.now());
        // The added punch shows as a second row and is stored on the server as MODIFIED and not
        // disabled.
        assertEquals(2, table.getRowCount());
        assertEquals("1", value("select count(*) from TIME_RECORD where MODIFIED = 1 and DISABLE = 0"));

        table.setRowSelectionInterval(1, 1);
        // Column 0 holds the server's TIME_RECORD_ID of the selected row.
        String removed = (String) table.getValueAt(1, 0);
        button(panel, JToggleButton.class, "削除").doClick();
        assertThrows(HeadlessException.class, send::doClick);
        // The removal marks the server row with DISABLE 1 instead of deleting it, and today's list
        // drops back to one row.
        assertEquals("1", value("select DISABLE from TIME_RECORD where TIME_RECORD_ID = " + removed));
        panel.showRecordsOf(LocalDate.now());
        assertEquals(1, table.getRowCount());
    }

    @Test
    @Order(5)
    void theCalendarOpensOnToday() {
        BigCalendar calendar = new BigCalendar();
        // A new calendar selects today and has a day button dated today.
        assertEquals(LocalDate.now(), calendar.getSelectedDate());
        assertTrue(find(calendar, DayButton.class).stream().anyMatch(b -> LocalDate.now().equals(b.getDate())));
    }

    @Test
    @Order(6)
    void aMonthPickedInTheComboIsTheMonthTheGridShows() {
        BigCalendar calendar = new BigCalendar();
        // Combo 1 takes the month number as text while the year stays the current one; for
        // example, from October it shows April of the same year.
        int month = LocalDate.now().plusMonths(6).getMonthValue();
        find(calendar, JComboBox.class).get(1).setSelectedItem(String.valueOf(month));
        // Row 0, column 6 of the grid is expected to lie in the picked month of the current year.
        assertEquals(LocalDate.now().getYear(), calendar.get(0, 6).getDate().getYear());
        assertEquals(month, calendar.get(0, 6).getDate().getMonthValue());
    }

    @Test
    @Order(7)
    void aPunchStoredWithoutACheckTypeHasNoDetermination() throws SQLException {
        IJdbcSupplier db = () -> new Jdbc("jdbc:h2:mem:checktype;DB_CLOSE_DELAY=-1");
        TimeRecordAtClient timerecord = new TimeRecordAtClient();
        timerecord.alterOrCreateTable(db);
        // Only the card id is set before the insert, yet CHECK_TYPE must read back as
        // CHECKTYPE_NORMAL.
        timerecord.ScardId.setValue("CARD1");
        timerecord.insert();
        try (ResultSet rs = db.getJdbc().select("select CHECK_TYPE from TIME_RECORD_AT_CLIENT")) {
            rs.next();
            assertEquals(TimeRecordAtClient.CHECKTYPE_NORMAL, rs.getShort(1));
        }
    }

    @Test
    @Order(8)
    void aRecordAnsweredWithAPageInsteadOfJsonIsNotSent() {
        IJdbcSupplier page = () -> new Jdbc("jdbc:h2:mem:page;DB_CLOSE_DELAY=-1");
        Attributes attributes = new Attributes();
        attributes.alterOrCreateTable(page);
        // the web application's top page as the server URL
        attributes.setAttributeValue(Attributes.KEY_URL, "http://localhost:" + server.getAddress().getPort() + "/");
        attributes.setAttributeValue(Attributes.KEY_API, apiKey);
        assertFalse(new Communicator(page).record("CARD1", String.valueOf(shopId), "2026-12-17 09:00:00", "-1", "KEY"));
    }

    @Test
    @Order(9)
    void aRemovalAfterAnotherDayEmptiedTheTableRemovesNothing() throws SQLException {
        ModifyPanel panel = approvedModifyPanel();
        panel.showRecordsOf(LocalDate.now());
        JTable table = find(panel, JTable.class).get(0);
        // Selects today's first row and remembers its TIME_RECORD_ID.
        table.setRowSelectionInterval(0, 0);
        String shown = (String) table.getValueAt(0, 0);
        // The day before has no punches, so the table empties while the remove and send below
        // still run.
        panel.showRecordsOf(LocalDate.now().minusDays(1));
        assertEquals(0, table.getRowCount());
        button(panel, JToggleButton.class, "削除").doClick();
        button(panel, JButton.class, "登録").doClick();
        // The remembered record stays enabled, with DISABLE 0.
        assertEquals("0", value("select DISABLE from TIME_RECORD where TIME_RECORD_ID = " + shown));
    }
}
