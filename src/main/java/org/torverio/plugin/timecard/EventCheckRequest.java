/*
 * Serves JSON requests for a time-card service: onRecieved reads the "method" parameter and hands
 * off to one handler. The handlers check whether a card exists, record a check event, list a
 * card's records for a day, week or month, look up organizations, and let an author append, remove
 * or overwrite records. Each handler builds its reply as a JSON string and writes it with putJson.
 * The lazily created EventCheck wrapper acts as a shared row buffer: handlers call clearValues,
 * set columns, then insert or update. Employees are always resolved from a card number through
 * getEmpoyeeInfo.
 */
package org.torverio.plugin.timecard;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioApplication;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Column;
import org.torverio.json.Request;
import org.torverio.json.RequestParameters;
import org.torverio.plugin.timecard.data.EventCheck;

public class EventCheckRequest extends Request {

    /**
     * Accepted values of the "method" parameter; each one selects one case of the switch in
     * onRecieved.
     */
    public static final String REQUEST_METHOD = "method";
    public static final String REQUEST_METHOD_ISEXIST = "isexist";
    public static final String REQUEST_METHOD_RECORD = "record";
    public static final String REQUEST_METHOD_GET_RECORD = "getrecord";
    public static final String REQUEST_METHOD_GET_ORGINFO = "getorginfo";
    public static final String REQUEST_METHOD_GET_ORGLIST = "getorglist";
    public static final String REQUEST_METHOD_TOUCH = "touch";
    public static final String REQUEST_METHOD_APPEND = "append";
    public static final String REQUEST_METHOD_REMOVE = "remove";
    public static final String REQUEST_METHOD_OVERWRITE = "overwrite";

    /**
     * Request parameter names. The author parameter is looked up by SCARD_ID like a card, not by
     * employee id.
     */
    public static final String REQUEST_PARAM_CARD_ID = "cardid";
    public static final String REQUEST_PARAM_ORG_ID = "orgid";
    public static final String REQUEST_PARAM_AUTHOR_ID = "authorid";
    public static final String REQUEST_PARAM_PERIOD = "period";
    public static final String REQUEST_PARAM_FROM = "from";
    public static final String REQUEST_PARAM_DATETIME = "datetime";
    public static final String REQUEST_PARAM_TIMERECORD_ID = "timerecordid";
    public static final String REQUEST_PARAM_NEWTIME = "newtime";

    public static final String REQUEST_PARAM_CHECKTYPE = "checktype";

    /**
     * Accepted values of the period parameter; getRecord turns each into a half-open date range.
     */
    public static final String REQUEST_DEFINE_DAY = "day";
    public static final String REQUEST_DEFINE_WEEK = "week";
    public static final String REQUEST_DEFINE_MONTH = "month";

    /**
     * The checkType value at which recordTime may move CheckDate back by one day.
     */
    public static final String REQUEST_DEFINE_TAIKIN = "3";

    /**
     * Created on first use by initTables and reused across handlers, so any column left set by one
     * call would carry into the next unless clearValues runs first.
     */
    private EventCheck eventCheck;

    public EventCheckRequest(PageParameters parameters) {
        super(parameters);
    }

    /**
     * Builds the wrapper only once per instance and creates the table when isExist reports it
     * absent. Handlers that use eventCheck depend on this having run, which is why onRecieved
     * calls it before dispatching.
     */
    public void initTables() {
        if (eventCheck == null) {

            eventCheck = new EventCheck();
            eventCheck.setJdbcSupplier((TorverioApplication) getApplication());

            if (!eventCheck.isExist()) {
                eventCheck.createTable();
            }
        }
    }

    @Override
    public void onRecieved(RequestParameters requestParams) {
        initTables();
        // Method and cardid are read for every request; each case reads its own extra parameters.
        // A missing method gives a null string, and switching on null throws NullPointerException.
        String method = requestParams.get(REQUEST_METHOD).getValue();
        String cardid = requestParams.get(REQUEST_PARAM_CARD_ID).getValue();
        String orgid = "";
        String authId = "";
        String timerecordId = "";
        String newTime = "";

        switch (method) {
            case REQUEST_METHOD_TOUCH:
                touch();
                break;
            case REQUEST_METHOD_ISEXIST:
                // A null card id gets an error reply and returns before any database work.
                if (cardid != null) {
                    returnIsExist(cardid);
                } else {
                    putJson(getErrorMessage("Invalid CARD_ID"));
                    return;
                }
                break;
            case REQUEST_METHOD_RECORD:
                if (cardid != null) {
                    String orgId = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
                    if (orgId != null) {
                        String recordtime = requestParams.get(REQUEST_PARAM_DATETIME).getValue();
                        String checkType = requestParams.get(REQUEST_PARAM_CHECKTYPE).getValue();
                        // Datetime and checkType are forwarded unchecked. recordTime substitutes
                        // "-1" for a null checkType.
                        recordTime(cardid, orgId, recordtime, checkType);
                    } else {
                        putJson(getErrorMessage("Invalid orgid"));
                        return;
                    }
                } else {
                    putJson(getErrorMessage("Invalid CARD_ID"));
                    return;
                }
                break;
            case REQUEST_METHOD_GET_RECORD:

                if (cardid != null) {
                    String period = requestParams.get(REQUEST_PARAM_PERIOD).getValue();
                    String from = requestParams.get(REQUEST_PARAM_FROM).getValue();
                    getRecord(cardid, period, from);
                } else {
                    putJson(getErrorMessage("Invalid CARD_ID"));
                    return;
                }
                break;
            case REQUEST_METHOD_GET_ORGINFO:
                orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
                // Null or non-numeric ids are handled inside getOrgInfo.
                getOrgInfo(orgid);
                break;
            case REQUEST_METHOD_GET_ORGLIST:
                getOrgList();
                break;

            // Cardid names the employee who gets the new record, and authId is the card of the
            // person making the change.
            case REQUEST_METHOD_APPEND:
                orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
                authId = requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
                newTime = requestParams.get(REQUEST_PARAM_NEWTIME).getValue();
                modifyAppend(cardid, authId, orgid, newTime);
                break;

            case REQUEST_METHOD_REMOVE:
                authId = requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
                timerecordId = requestParams.get(REQUEST_PARAM_TIMERECORD_ID).getValue();
                modifyRemove(timerecordId, authId);
                break;

            case REQUEST_METHOD_OVERWRITE:
                authId = requestParams.get(REQUEST_PARAM_AUTHOR_ID).getValue();
                timerecordId = requestParams.get(REQUEST_PARAM_TIMERECORD_ID).getValue();
                orgid = requestParams.get(REQUEST_PARAM_ORG_ID).getValue();
                newTime = requestParams.get(REQUEST_PARAM_NEWTIME).getValue();
                modifyOverwrite(timerecordId, authId, orgid, newTime);
                break;
            // An unknown method falls through with no reply written.
            default:

        }

    }

    /**
     * Resolves the author card to an EMPLOYEE_ID. -1 marks "not found" and produces a FAILED
     * reply. Otherwise it rewrites the organization and time of the row whose EventCheckId equals
     * timeRecordId and flags it as modified. CheckDate is not recalculated here. orgId, newTime
     * and timeRecordId must parse as an integer, a Timestamp.valueOf string (yyyy-mm-dd
     * hh:mm:ss[.fffffffff]) and an integer. Database exceptions are logged and no reply is
     * written.
     */
    public void modifyOverwrite(String timeRecordId, String authId, String orgId, String newTime) {

        try {
            int iAuthId = -1;
            ResultSet rs = getEmpoyeeInfo(authId);
            if (rs.next()) {
                iAuthId = rs.getInt("EMPLOYEE_ID");
            }
            rs.close();

            if (iAuthId != -1) {
                // Clears the shared buffer so that only the columns set below go into the update.
                eventCheck.clearValues();
                eventCheck.Modified.setValue((short) 1);
                eventCheck.ModifierId.setValue(iAuthId);
                eventCheck.OrganizationId.setValue(Integer.valueOf(orgId));
                eventCheck.RecordDateTime.setValue(Timestamp.valueOf(newTime));
                eventCheck.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));

                eventCheck.update(eventCheck.EventCheckId.sameValueOf(Integer.parseInt(timeRecordId)));
                String jvalue = "{\"STATUS\":\"SUCCESS\"}";
                this.putJson(jvalue);
            } else {
                String jvalue = "{\"STATUS\":\"FAILED\"}";
                this.putJson(jvalue);
            }

        } catch (SQLException | TorverioDatabaseException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * A soft delete. The row stays in the table, but Disable is set to 1. Because getRecord and
     * isTodayFirstRecord both filter on a Disable value of 0, the record drops out of listings and
     * no longer counts toward the first-record-of-the-day check. A FAILED reply is sent when the
     * author card is unknown.
     */
    public void modifyRemove(String timeRecordId, String authorId) {
        try {
            int iAuthorId = -1;
            ResultSet rs = getEmpoyeeInfo(authorId);
            if (rs.next()) {
                iAuthorId = rs.getInt("EMPLOYEE_ID");
            }
            rs.close();

            if (iAuthorId != -1) {
                eventCheck.clearValues();
                eventCheck.Disable.setValue((short) 1);
                eventCheck.Modified.setValue((short) 1);
                eventCheck.ModifierId.setValue(iAuthorId);
                eventCheck.Mdate.setValue(Column.getCurrentTimestamp());
                eventCheck.Status.setValue(1);
                eventCheck.update(eventCheck.EventCheckId.sameValueOf(Integer.parseInt(timeRecordId)));

                String jvalue = "{\"STATUS\":\"SUCCESS\"}";
                this.putJson(jvalue);
            } else {
                String jvalue = "{\"STATUS\":\"FAILED\"}";
                this.putJson(jvalue);
            }
        } catch (SQLException | TorverioDatabaseException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Both cards must resolve to employees; if either lookup finds no row, the reply is FAILED.
     * The inserted row is marked modified and attributed to the author. CheckType is not set.
     */
    public void modifyAppend(String cardId, String szAuthorId, String orgId, String newDateTime) {

        try {
            int employeeId = -1;
            int authorId = -1;
            ResultSet rs = getEmpoyeeInfo(cardId);
            if (rs.next()) {
                employeeId = rs.getInt("EMPLOYEE_ID");
            }
            rs.close();

            // The second lookup reuses rs after the first result set has been closed.
            rs = getEmpoyeeInfo(szAuthorId);
            if (rs.next()) {
                authorId = rs.getInt("EMPLOYEE_ID");
            }

            if (employeeId != -1 && authorId != -1) {
                eventCheck.clearValues();
                eventCheck.EmployeeId.setValue(employeeId);
                // CheckDate is the calendar date of newDateTime as given. A time of 23:30 stays on
                // that same day, and unlike recordTime it is never shifted back.
                eventCheck.CheckDate.setValue(Date.valueOf(Timestamp.valueOf(newDateTime).toLocalDateTime()
                        .toLocalDate()));
                eventCheck.OrganizationId.setValue(Integer.valueOf(orgId));
                eventCheck.RecordDateTime.setValue(Timestamp.valueOf(newDateTime));
                eventCheck.Modified.setValue((short) 1);
                eventCheck.ModifierId.setValue(authorId);
                eventCheck.insert();
                String putValue = "{\"STATUS\":\"SUCCESS\"}";
                this.putJson(putValue);
            } else {
                String errValue = "{\"STATUS\":\"FAILED\"}";
                this.putJson(errValue);
            }

        } catch (SQLException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Lists every organization. Each row is formatted with a trailing comma. With two rows the
     * text is "{...},{...},", and the last comma is cut off. With no rows, lines stays empty and
     * RESULT becomes an empty array. The id is formatted with %d inside quotes, so it reaches the
     * client as a JSON string.
     */
    public void getOrgList() {

        String cmd = "select ORGANIZATION_ID, ORGANIZATION_NAME FROM ORGANIZATION";
        ResultSet rs = getJdbc().select(cmd);

        String jsonData = "{\"STATUS\":\"SUCCESS\",\"RESULT\":[%s]}";
        String lines = "";
        try {
            while (rs.next()) {
                String jsonline = "{\"ORGANIZATION_ID\":\"%d\",\"ORGANIZATION_NAME\":\"%s\"},";
                jsonline = String.format(jsonline,
                        rs.getInt("ORGANIZATION_ID"),
                        escape(rs.getString("ORGANIZATION_NAME"))
                );

                lines += jsonline;
            }
            if (lines.length() > 0) {
                lines = lines.substring(0, lines.length() - 1);
            }

            jsonData = String.format(jsonData, lines);
            this.putJson(jsonData);
        } catch (SQLException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A fixed reply with no database access, which lets clients check that the endpoint responds.
     */
    public void touch() {
        String rvalue = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"TOUCHED\"}";
        this.putJson(rvalue);
    }

    public void getOrgInfo(String orgId) {

        // The self left join supplies PARENT_NAME and still keeps organizations that have no
        // parent row.
        String cmd = "select "
                + " O.ORGANIZATION_ID, "
                + " O.ORGANIZATION_NAME, O.PARENT_ID, "
                + " P.ORGANIZATION_NAME PARENT_NAME, "
                + " O.ORGANIZATION_KANA, "
                + " O.ZIPCODE, "
                + " O.ADDRESS, "
                + " O.PHONE, "
                + " O.FAX, "
                + " O.WEBSITE "
                + " FROM ORGANIZATION O "
                + " left join ORGANIZATION P on O.PARENT_ID = P.ORGANIZATION_ID "
                + " where O.ORGANIZATION_ID = %s ";

        // the id is placed unquoted in the query, so only numeric values are accepted
        if (orgId == null || !orgId.matches("-?\\d+")) {
            // In SQL, comparing with NULL is never true, so the query matches no row.
            orgId = "NULL";
        }
        cmd = String.format(cmd, orgId);

        ResultSet rs = getJdbc().select(cmd);
        try {
            String jsonfmt = "{\n"
                    + "    \"STATUS\":\"SUCCESS\",\n"
                    + "    \"ORGANIZATION_ID\":\"%s\",\n"
                    + "    \"ORGANIZATION_NAME\":\"%s\",\n"
                    + "    \"PARENT_ID\":\"%s\",\n"
                    + "    \"PARENT_NAME\":\"%s\",\n"
                    + "    \"ORGANIZATION_KANA\":\"%s\",\n"
                    + "    \"ZIPCODE\":\"%s\",\n"
                    + "    \"ADDRESS\":\"%s\",\n"
                    + "    \"PHONE\":\"%s\",\n"
                    + "    \"FAX\":\"%s\",\n"
                    + "    \"WEBSITE\":\"%s\"\n"
                    + "}";

            // Only the first row is used. The organization id is unique in the join unless several
            // parents share an id.
            if (rs.next()) {
                jsonfmt = String.format(jsonfmt,
                        rs.getString("ORGANIZATION_ID"),
                        escape(rs.getString("ORGANIZATION_NAME")),
                        rs.getString("PARENT_ID"),
                        escape(rs.getString("PARENT_NAME")),
                        escape(rs.getString("ORGANIZATION_KANA")),
                        escape(rs.getString("ZIPCODE")),
                        escape(rs.getString("ADDRESS")),
                        escape(rs.getString("PHONE")),
                        escape(rs.getString("FAX")),
                        escape(rs.getString("WEBSITE"))
                );
            }
            rs.close();
            putJson(jsonfmt);
        } catch (SQLException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The from value must match yyyy-MM-dd HH:mm:ss, otherwise parse throws
     * DateTimeParseException. The range is half-open, running from midnight of the computed start
     * day to midnight of the end day, and is compared against CHECK_DATE rather than the recorded
     * time. A null period throws NullPointerException in the switch.
     */
    public void getRecord(String cardid, String period, String from) {
        LocalDateTime ldtFrom = LocalDateTime.parse(from, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        LocalDateTime ldtTo = LocalDateTime.parse(from, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        //時間，分，秒，ナノ秒の切り捨て
        ldtFrom = ldtFrom.withHour(0);
        ldtFrom = ldtFrom.withMinute(0);
        ldtFrom = ldtFrom.withSecond(0);
        ldtFrom = ldtFrom.withNano(0);

        switch (period) {
            case REQUEST_DEFINE_DAY:
                ldtTo = ldtFrom.plusDays(1);
                break;
            case REQUEST_DEFINE_WEEK:
                // week starts on Sunday
                ldtFrom = ldtFrom.minusDays(ldtFrom.get(ChronoField.DAY_OF_WEEK) % 7);
                ldtTo = ldtFrom.plusDays(7);
                break;
            case REQUEST_DEFINE_MONTH:
                // A start on the 17th moves to the 1st, and the end is the 1st of the next month,
                // which is excluded.
                ldtFrom = ldtFrom.withDayOfMonth(1);
                ldtTo = ldtFrom.plusMonths(1);
                break;
        }

        // Only dates built by the formatter go into the query, so these values hold only digits
        // and dashes.
        String szFrom = ldtFrom.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String szTo = ldtTo.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        eventCheck.clearValues();

        String cmd = "select "
                + " EVENT_CHECK_ID, RECORD_DATE_TIME, EMPLOYEE_NAME, TR.ORGANIZATION_ID, ORGANIZATION_NAME, MODIFIED"
                + " from EVENT_CHECK TR\n"
                + " inner join EMPLOYEE E on\n"
                + " E.EMPLOYEE_ID = TR.EMPLOYEE_ID\n"
                + " inner join ORGANIZATION O on\n"
                + " TR.ORGANIZATION_ID = O.ORGANIZATION_ID \n"
                + " where CHECK_DATE >= '%s' and CHECK_DATE < '%s'\n"
                + " and SCARD_ID = '%s' and TR.DISABLE = 0 \n "
                + " order by RECORD_DATE_TIME ";

        // The card id is the one caller-supplied value here, so it is quoted with escapeSql.
        cmd = String.format(cmd, szFrom, szTo, escapeSql(cardid));
        ResultSet rs = getJdbc().select(cmd);

        if (rs != null) {
            String jsonFormat = "{\n"
                    + "  \"STATUS\":\"SUCCESS\",\n"
                    + "  \"RESULT\":{\n"
                    + "    \"CARD_ID\":\"%s\",\n"
                    + "    \"EMPLOY_NAME\":\"%s\",\n"
                    + "    \"RECORD_COUNT\":\"%d\",\n"
                    + "    \"RECORD\":[\n"
                    + "    %s\n"
                    + "    ]\n"
                    + "  }\n"
                    + "}";

            String records = "";
            String employeeName = "";
            int reccount = 0;

            try {
                while (rs.next()) {
                    // Overwritten on every row, so the name of the last row is reported. With no
                    // rows it stays empty.
                    employeeName = rs.getString("EMPLOYEE_NAME");
                    String lineFormat = "{"
                            + "    \"RECORD_ID\":\"%d\",\n"
                            + "    \"RECORD_TIME\":\"%s\",\n"
                            + "    \"ORG_ID\":\"%d\",\n"
                            + "    \"ORG_NAME\":\"%s\",\n"
                            + "    \"MODIFY_CODE\":\"%d\"\n},\n";

                    lineFormat = String.format(lineFormat,
                            rs.getInt("EVENT_CHECK_ID"),
                            rs.getString("RECORD_DATE_TIME"),
                            rs.getInt("ORGANIZATION_ID"),
                            escape(rs.getString("ORGANIZATION_NAME")),
                            rs.getInt("MODIFIED")
                    );
                    // Each entry ends with "},\n". reccount tracks the number of entries for
                    // RECORD_COUNT.
                    records += lineFormat;
                    reccount += 1;
                }

                // Trimming removes the final newline, leaving the comma as the last character to
                // cut. An empty result skips the cut.
                records = records.trim();
                if (records.length() > 1) {
                    records = records.substring(0, records.length() - 1);
                }

                jsonFormat = String.format(jsonFormat,
                        escape(cardid), escape(employeeName), reccount,
                        records);
                putJson(jsonFormat);
            } catch (SQLException ex) {
                Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            putJson(getErrorMessage("Invalid Api result."));
        }
    }

    /**
     * Runs two queries: a count, then a name lookup. A count above zero yields EXIST with the
     * EMPLOYEE_NAME of the first matching row. A count of zero yields NOT_EXIST.
     */
    public void returnIsExist(String cardId) {
        String cmd = " select count(*) rcount from EMPLOYEE where SCARD_ID = '%s'";
        cmd = String.format(cmd, escapeSql(cardId));

        ResultSet rs = getJdbc().select(cmd);
        String jsoncode = "";
        try {
            if (rs.next()) {
                int rcount = rs.getInt("rcount");
                // The count result is closed before rs is reassigned to the name query.
                rs.close();
                if (rcount > 0) {
                    String ename = "";
                    cmd = "select EMPLOYEE_NAME from EMPLOYEE where SCARD_ID = '%s'";
                    cmd = String.format(cmd, escapeSql(cardId));
                    rs = getJdbc().select(cmd);

                    if (rs.next()) {
                        ename = rs.getString("EMPLOYEE_NAME");
                    }

                    jsoncode = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"EXIST\",\"EMPLOYEE_NAME\":\"%s\" }";
                    jsoncode = String.format(jsoncode, escape(ename));
                } else {
                    jsoncode = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"NOT_EXIST\"}";
                }
            } else {
                putJson(getErrorMessage("DATA SELECTION FAILER."));
            }
            putJson(jsoncode);
        } catch (SQLException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the open ResultSet, so the caller must read it and close it. Callers use only its
     * first row.
     */
    private ResultSet getEmpoyeeInfo(String cardId) {
        String cmd = "select EMPLOYEE_ID, EMPLOYEE_NAME from EMPLOYEE where SCARD_ID = '%s'";
        cmd = String.format(cmd, escapeSql(cardId));
        return getJdbc().select(cmd);
    }

    // doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Stores a check event for the employee on the card. The reply carries the employee name so
     * the client can show who was recorded. orgId must parse as an integer and datetime must be in
     * Timestamp.valueOf form.
     */
    public void recordTime(String cardId, String orgId, String datetime, String checkType) {

        // The substitute "-1" lets Short.valueOf succeed and is stored as the check type.
        if(checkType == null)
            checkType = "-1";
        
        ResultSet rs = getEmpoyeeInfo(cardId);

        int id = -1;
        String name = "";

        try {
            if (rs.next()) {
                id = rs.getInt("EMPLOYEE_ID");
                name = rs.getString("EMPLOYEE_NAME");
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Covers both an unknown card and a failed lookup, since id stays -1 when the SQLException
        // is only logged.
        if (id < 1) {
            putJson(getErrorMessage("Invalid Employee id"));
            return;
        }

        LocalDateTime now = Timestamp.valueOf(datetime).toLocalDateTime();

        //本日最初の記録が退勤の時は前日日付にする。
        LocalDateTime checkDay = now;
        // This has to run before insert, because the new row itself would make the count non-zero.
        // For example, a REQUEST_DEFINE_TAIKIN check at 01:30 with no enabled rows dated that day
        // gets the previous day as CheckDate, while RecordDateTime keeps the real 01:30 time.
        if (isTodayFirstRecord(id, now)) {
            if(checkType.equals(REQUEST_DEFINE_TAIKIN))
            {
                checkDay = checkDay.minusDays(1);
            }
        }

        eventCheck.clearValues();
        eventCheck.EmployeeId.setValue(id);
        eventCheck.OrganizationId.setValue(Integer.valueOf(orgId));
        eventCheck.CheckDate.setValue(Date.valueOf(checkDay.toLocalDate()));
        eventCheck.RecordDateTime.setValue(Timestamp.valueOf(now));
        eventCheck.CheckType.setValue(Short.valueOf(checkType));
        eventCheck.insert();

        String format = "{\"STATUS\":\"SUCCESS\",\"RESULT\":\"RECORDED\",\"EMPLOYEE_NAME\":\"%s\"}";
        format = String.format(format, escape(name));
        this.putJson(format);
    }

    /**
     * Counts enabled rows for the employee whose CheckDate is the date of targetTime. It returns
     * true only for a count of zero. On a database exception it returns false, so recordTime then
     * leaves the date unchanged.
     */
    public boolean isTodayFirstRecord(int userId, LocalDateTime targetTime) {

        boolean rvalue = false;

        eventCheck.clearValues();
        try {
            // The values are passed as text, and the date is wrapped in single quotes before it is
            // handed to sameValueOf.
            int rcount = eventCheck.getCount(eventCheck.EmployeeId.sameValueOf(String.valueOf(userId)),
                    eventCheck.CheckDate.sameValueOf("'" + targetTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "'"),
                    eventCheck.Disable.sameValueOf("0")
            );

            if (rcount == 0) {
                rvalue = true;
            }
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(EventCheckRequest.class.getName()).log(Level.SEVERE, null, ex);
        }

        return rvalue;
    }

}
