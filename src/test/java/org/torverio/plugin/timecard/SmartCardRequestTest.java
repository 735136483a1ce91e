/*
 * Calls the time card JSON endpoints the way the desktop client does: request parameters are set,
 * a bookmarkable page URL is executed, and the response is parsed with Jackson. setUpCompany
 * installs the application, adds a company with two shops and two card holders in the first shop,
 * moves the admin into the company, and returns the admin's API key. TimeCardJobsTest reuses
 * setUpCompany together with call and text. The tests share one database and run in no fixed
 * order, so they use separate dates or cards and only count their own rows.
 */
package org.torverio.plugin.timecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.WebAppTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON API as the desktop time card client calls it: form fields posted to the pages'
 * default bookmarkable URLs.
 */
public class SmartCardRequestTest extends WebAppTest {

    /**
     * This is Wicket's default bookmarkable URL for the page class, and callAt executes it as
     * given.
     */
    static final String URL = "wicket/bookmarkable/org.torverio.plugin.timecard.SmartCardRequest";
    static String apikey;

    /** A company (1) with two shops (2, 3), two employees of shop 2 with cards C1 and C2, the admin in the company. */
    public static String setUpCompany() throws SQLException {
        install();
        // Organization 1 has PARENT_ID -1 and the shops have 1; that parent link is what
        // getorginfo later reports as PARENT_NAME.
        jdbc().execute("insert into ORGANIZATION (ORGANIZATION_ID, PARENT_ID, ORGANIZATION_NAME, ORGANIZATION_KANA, ZIPCODE, ADDRESS, PHONE) values"
                + " (1, -1, '本社', 'ホンシャ', '100-0001', '東京', '03'), (2, 1, '店舗A', 'テンポA', '100-0002', '東京', '03'),"
                + " (3, 1, '店舗B', 'テンポB', '100-0003', '東京', '03')");
        // TimeCardJobsTest queries these two rows as EMPLOYEE_ID 1 for card C1 and EMPLOYEE_ID 2
        // for card C2, so it relies on their insert order.
        jdbc().execute("insert into EMPLOYEE (ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID, EMAIL) values"
                + " (2, -1, '山田', 'ヤマダ', 'C1', 'yamada@example.com'), (2, -1, '佐藤', 'サトウ', 'C2', 'sato@example.com')");
        // as OrganizationUserLinkEdit adds a member: the user's row of organization -1 moves
        jdbc().execute("update ORGANIZATION_USER_LINK set ORGANIZATION_ID = 1 where USER_ID = 1");
        // The first USER row's key is returned as the admin's key, which relies on the admin being
        // the only account right after install.
        try (ResultSet rs = jdbc().select("select USER_APIKEY from USER")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @BeforeAll
    static void setUp() throws SQLException {
        apikey = setUpCompany();
    }

    /** Posts the fields to the page's URL, as Communicator.getJason does, and parses the answer. */
    static JsonNode callAt(String page, String... fields) throws Exception {
        // Fields come in name-value pairs, so each even index is a name and the next element is
        // its value; an odd number of fields throws at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            tester.getRequest().setParameter(fields[i], fields[i + 1]);
        }
        // The parameters set above apply to the tester's next request, which is this one.
        tester.executeUrl(page);
        return new ObjectMapper().readTree(tester.getLastResponseAsString());
    }

    public static JsonNode call(String... fields) throws Exception {
        return callAt(URL, fields);
    }

    public static String text(String sql) throws SQLException {
        try (ResultSet rs = jdbc().select(sql)) {
            // This returns the first column of the first row, or null when the query finds
            // nothing; awaitJobs keeps polling while it gets null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void aWrongApikeyAndAnUnknownCardAreRefused() throws Exception {
        JsonNode json = call("method", "touch", "apikey", "wrong");
        assertEquals("ERROR", json.get("STATUS").asText());
        assertEquals("API key is null or not valid.", json.get("MESSAGE").asText());
        // X9 is not a card of any employee in the setup, so record and isexist both reject it.
        json = call("method", "record", "apikey", apikey, "cardid", "X9", "orgid", "2", "checktype", "1",
                "datetime", "2026-12-01 09:00:00", "msgkey", "");
        assertEquals("Invalid Employee id", json.get("MESSAGE").asText());
        assertEquals("NOT_EXIST", call("method", "isexist", "apikey", apikey, "cardid", "X9").get("RESULT").asText());
    }

    @Test
    void punchesAreRecordedCorrectedAndReadBackForTheCalculations() throws Exception {
        assertEquals("TOUCHED", call("method", "touch", "apikey", apikey).get("RESULT").asText());
        assertEquals("山田", call("method", "isexist", "apikey", apikey, "cardid", "C1").get("EMPLOYEE_NAME").asText());
        // Card C1 records two check-type-1 punches at shop 2 on 2026-12-02.
        for (String time : new String[] {"2026-12-02 08:55:00", "2026-12-02 18:05:00"}) {
            JsonNode json = call("method", "record", "apikey", apikey, "cardid", "C1", "orgid", "2", "checktype", "1",
                    "datetime", time, "msgkey", "");
            assertEquals("RECORDED", json.get("RESULT").asText());
        }
        // the scheduled WorkReportEditor takes the punches whose STATUS is 1
        assertEquals("2", text("select count(*) from TIME_RECORD where STATUS = 1 and CHECK_DATE = '2026-12-02'"));

        // The noon punch for C1 is added by C2 as author; in the day's records it comes back at
        // index 1, between 08:55 and 18:05.
        assertEquals("SUCCESS", call("method", "append", "apikey", apikey, "cardid", "C1", "authorid", "C2",
                "orgid", "2", "newtime", "2026-12-02 12:00:00").get("STATUS").asText());
        JsonNode result = call("method", "getrecord", "apikey", apikey, "cardid", "C1", "period", "day",
                "from", "2026-12-02 00:00:00").get("RESULT");
        assertEquals(3, result.get("RECORD_COUNT").asInt());
        JsonNode appended = result.get("RECORD").get(1);
        // MODIFY_CODE "1" marks this record as one that was appended.
        assertEquals("1", appended.get("MODIFY_CODE").asText());
        assertEquals("店舗A", appended.get("ORG_NAME").asText());
        // The appended punch also gets STATUS 1, so the scheduled calculation will pick it up as
        // well.
        assertEquals("3", text("select count(*) from TIME_RECORD where STATUS = 1 and CHECK_DATE = '2026-12-02'"));

        // first is the 08:55 punch; overwriting it moves it to 09:00 at shop 3, which is why the
        // next read shows 店舗B.
        String first = result.get("RECORD").get(0).get("RECORD_ID").asText();
        assertEquals("SUCCESS", call("method", "overwrite", "apikey", apikey, "authorid", "C2", "orgid", "3",
                "timerecordid", first, "newtime", "2026-12-02 09:00:00").get("STATUS").asText());
        assertEquals("SUCCESS", call("method", "remove", "apikey", apikey, "authorid", "C2",
                "timerecordid", appended.get("RECORD_ID").asText()).get("STATUS").asText());
        // The month containing 2026-12-15 covers the 2nd, and after the remove only the 09:00 and
        // 18:05 punches are left.
        result = call("method", "getrecord", "apikey", apikey, "cardid", "C1", "period", "month",
                "from", "2026-12-15 00:00:00").get("RESULT");
        assertEquals(2, result.get("RECORD_COUNT").asInt());
        assertEquals("2026-12-02 09:00:00", result.get("RECORD").get(0).get("RECORD_TIME").asText());
        assertEquals("店舗B", result.get("RECORD").get(0).get("ORG_NAME").asText());
        // a week starts on its Sunday
        assertEquals(2, call("method", "getrecord", "apikey", apikey, "cardid", "C1", "period", "week",
                "from", "2026-11-29 00:00:00").get("RESULT").get("RECORD_COUNT").asInt());
        // Removing the record with the unknown author X9 fails, and the record stays.
        assertEquals("FAILED", call("method", "remove", "apikey", apikey, "authorid", "X9",
                "timerecordid", first).get("STATUS").asText());
    }

    @Test
    void aCheckOutAsTheDaysFirstPunchBelongsToTheDayBefore() throws Exception {
        call("method", "record", "apikey", apikey, "cardid", "C2", "orgid", "2", "checktype", "3",
                "datetime", "2026-12-05 01:30:00", "msgkey", "");
        assertEquals("2026-12-04", text("select CHECK_DATE from TIME_RECORD where RECORD_DATETIME = '2026-12-05 01:30:00'"));
    }

    @Test
    void organizationsAreListedAndDescribedWithTheirParent() throws Exception {
        // The admin's key sees all three organizations: the company it was moved into in setUp,
        // plus the company's two shops.
        JsonNode list = call("method", "getorglist", "apikey", apikey).get("RESULT");
        assertEquals(3, list.size());
        JsonNode info = call("method", "getorginfo", "apikey", apikey, "orgid", "3");
        assertEquals("店舗B", info.get("ORGANIZATION_NAME").asText());
        assertEquals("本社", info.get("PARENT_NAME").asText());

        // a manager's key lists the organizations under the manager's own
        jdbc().execute("insert into USER (USER_ID, USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) values (2, 'shop', 's@example.com', 'x', 'shopkey')");
        jdbc().execute("insert into USER_AUTH_LINK (USER_ID, AUTH_ID) values (2, 3)");
        assertEquals("APIキー所有者が組織に登録されていません。",
                call("method", "getorglist", "apikey", "shopkey").get("MESSAGE").asText());
        jdbc().execute("insert into ORGANIZATION_USER_LINK (ORGANIZATION_ID, USER_ID) values (1, 2)");
        // Once account 2 is linked to the company, its list has 2 entries, against 3 for the
        // admin's key.
        assertEquals(2, call("method", "getorglist", "apikey", "shopkey").get("RESULT").size());
    }

    @Test
    void eventChecksAreRecordedAndReadBack() throws Exception {
        // The event check page answers the same methods, but on the EVENT_CHECK table.
        String events = "wicket/bookmarkable/org.torverio.plugin.timecard.EventCheckRequest";
        assertEquals("RECORDED", callAt(events, "method", "record", "apikey", apikey, "cardid", "C2", "orgid", "2",
                "checktype", "1", "datetime", "2026-12-03 10:00:00").get("RESULT").asText());
        JsonNode result = callAt(events, "method", "getrecord", "apikey", apikey, "cardid", "C2", "period", "week",
                "from", "2026-12-03 00:00:00").get("RESULT");
        assertEquals(1, result.get("RECORD_COUNT").asInt());
        assertEquals("店舗A", result.get("RECORD").get(0).get("ORG_NAME").asText());
        assertEquals("本社", callAt(events, "method", "getorginfo", "apikey", apikey, "orgid", "2").get("PARENT_NAME").asText());
        String id = result.get("RECORD").get(0).get("RECORD_ID").asText();
        assertEquals("SUCCESS", callAt(events, "method", "remove", "apikey", apikey, "authorid", "C1", "timerecordid", id)
                .get("STATUS").asText());
        // remove keeps the row and sets DISABLE to 1 instead of deleting it.
        assertEquals("1", text("select DISABLE from EVENT_CHECK where EVENT_CHECK_ID = " + id));
    }

    @Test
    void theBaseRequestEchoesAndQueryResultSelects() throws Exception {
        // The base Request page echoes its parameters back under "parameters".
        JsonNode echo = callAt("wicket/bookmarkable/org.torverio.json.Request", "apikey", apikey, "hello", "world");
        assertEquals("world", echo.get("parameters").get("hello").asText());
        // QueryResult selects the given fields from the table with the where clause, and returns
        // DATA keyed by row number starting at "1".
        JsonNode rows = callAt("wicket/bookmarkable/org.torverio.json.QueryResult", "apikey", apikey,
                "table", "EMPLOYEE", "fields", "EMPLOYEE_NAME, SCARD_ID", "where", "SCARD_ID = 'C2'");
        assertEquals("SUCCESS", rows.get("STATUS").asText());
        assertEquals("佐藤", rows.get("DATA").get("1").get("EMPLOYEE_NAME").asText());
    }

    @Test
    void queryResultTakesTheWhereValueAsAValue() throws Exception {
        JsonNode rows = callAt("wicket/bookmarkable/org.torverio.json.QueryResult", "apikey", apikey,
                "table", "EMPLOYEE", "fields", "EMPLOYEE_NAME", "where", "EMPLOYEE_NAME = O'Brien");
        assertEquals("SUCCESS", rows.get("STATUS").asText());
        assertEquals(0, rows.get("DATA").size());
    }

    @Test
    void quotesBackslashesAndNewlinesInValuesStayValidJson() throws Exception {
        // The text holds double quotes, a newline and a backslash but no single quote, so it fits
        // into the SQL string literals below unchanged.
        String text = "say \"hi\"\nC:\\temp";
        jdbc().execute("insert into TRANSLATE (LANGUAGE, TRANSLATE_KEY, TRANSLATE_DATA) values ('xx', 'quoted', '"
                + text + "')");
        JsonNode rows = callAt("wicket/bookmarkable/org.torverio.json.QueryResult", "apikey", apikey,
                "table", "TRANSLATE", "fields", "TRANSLATE_DATA", "where", "TRANSLATE_KEY = 'quoted'");
        assertEquals(text, rows.get("DATA").get("1").get("TRANSLATE_DATA").asText());
        JsonNode echo = callAt("wicket/bookmarkable/org.torverio.json.Request", "apikey", apikey, "hello", text);
        assertEquals(text, echo.get("parameters").get("hello").asText());
        // Employee C9 is put in shop 3 with the same text as its name, so that isexist also has to
        // return the text unchanged.
        jdbc().execute("insert into EMPLOYEE (ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA, SCARD_ID, EMAIL) values"
                + " (3, -1, '" + text + "', 'カナ', 'C9', 'q@example.com')");
        assertEquals(text, call("method", "isexist", "apikey", apikey, "cardid", "C9").get("EMPLOYEE_NAME").asText());
    }
}
