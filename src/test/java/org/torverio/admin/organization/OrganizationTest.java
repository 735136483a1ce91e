/*
 * Walks the organization screens as the installed admin, one test after another in @Order order,
 * each building on the rows the previous one wrote. The tests create two companies, link and
 * unlink a member, add two departments under Acme, edit each kind, and set business hours for
 * Sales. Helpers open a sub menu from the home page, post field values with Ajax change events,
 * and pick rows in selecter tables. Assertions read the ORGANIZATION, ORGANIZATION_USER_LINK and
 * ORGANIZATION_BIZ_HOURS tables directly as space-joined rows. The last test signs in as a second
 * account linked to auth 3.
 */
package org.torverio.admin.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.list.ListView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.PasswordCripter;
import org.torverio.WebAppTest;
import org.torverio.admin.organization.data.OrganizationBizHours;
import org.torverio.components.StartEndTimePicker;
import org.torverio.components.tableview.TableView;
import org.torverio.index.Index;

/**
 * The organization screens (管理 → 会社情報と部署の管理), driven as the installed admin in the order a
 * new user meets them: companies, members, departments and business hours.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OrganizationTest extends WebAppTest {

    /**
     * Component path prefixes of the company editor, the department editor and the business hours
     * form; ROWS leads from a selecter to its data table rows, which are numbered from 1.
     */
    static final String COMPANY = "section:form:companyEditor:recordEditor:";
    static final String DEPARTMENT = "section:form:organizationEditor:recordEditor:";
    static final String HOURS = "section:organizationBusinessTimeEditorForm:";
    static final String ROWS = ":tableView:datatable:body:rows:";

    /**
     * Runs once for the class, so every test shares one install and the admin's session.
     */
    @BeforeAll
    static void signInAsAdmin() {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
    }

    /** Opens a sub menu of the organization page from the home page. */
    static void open(String menu) {
        // Starts from Index each time, so the menu path is the same whichever page the previous
        // step left.
        tester.startPage(Index.class);
        clickMenu("管理");
        clickMenu("会社情報と部署の管理");
        clickMenu(menu);
        tester.assertRenderedPage(OrganizationMain.class);
    }

    /** Puts a value in a field for the next request, as a browser posts it. */
    static void type(String path, String value) {
        FormComponent<?> field = (FormComponent<?>) tester.getComponentFromLastRenderedPage(path);
        // Sets the raw post parameter under the field's input name, so the value rides on the next
        // request, such as the Ajax event that follows.
        tester.getRequest().getPostParameters().setParameterValue(field.getInputName(), value);
    }

    /** Types into a field that reports its change over Ajax. */
    static void change(String path, String value) {
        type(path, value);
        tester.executeAjaxEvent(path, "change");
    }

    /** Fills the organization editor's required fields and presses its update button. */
    static void fillOrganization(String editor, String name, String address) {
        // Values for editor columns 5 to 9 in order: name, kana, zip code, address and phone. For
        // example, i = 3 puts the address into column 8, the column the edit tests change.
        String[] values = {name, "kana", "100-0001", address, "03-0000-0000"};
        for (int i = 0; i < values.length; i++) {
            change(editor + "columns:" + (5 + i) + ":columnValueEdit", values[i]);
        }
        tester.executeAjaxEvent(editor + "recordEditorSubmit", "click");
    }

    /** Searches an OrganizationSelecter and chooses its row number n (1 based). */
    static void choose(String selecter, String search, int n) {
        change(selecter + ":organizationSelecter:searchTextField", search);
        // In row n of the selecter's table, cell 1 holds the select link.
        tester.clickLink(selecter + ":organizationSelecter" + ROWS + n + ":cells:1:cell:select");
    }

    /**
     * Joins each row's columns with single spaces, and a SQL null appears as "null" through
     * StringBuilder.append. Returns one string per row in query order and closes the ResultSet.
     */
    static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = jdbc().select(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * One entry per organization of id, parent id, name and address, for example "1 1 Acme Tokyo,
     * 2 2 Beta Tokyo".
     */
    static String organizations() throws SQLException {
        return String.join(", ", rows("select ORGANIZATION_ID, PARENT_ID, ORGANIZATION_NAME, ADDRESS from ORGANIZATION order by 1"));
    }

    @Test
    @Order(1)
    void aNewCompanyIsWrittenAsItsOwnParent() throws SQLException {
        open("企業登録");
        fillOrganization(COMPANY, "Acme", "Tokyo");
        tester.assertInfoMessages("登録しました。");
        open("企業登録");
        fillOrganization(COMPANY, "Beta", "Tokyo");
        // A company's PARENT_ID equals its own ORGANIZATION_ID: Acme is 1 1 and Beta is 2 2.
        assertEquals("1 1 Acme Tokyo, 2 2 Beta Tokyo", organizations());
    }

    @Test
    @Order(2)
    void thePickerFindsACompanyByNameWhichIsLoadedChangedAndSaved() throws SQLException {
        open("企業情報の編集");
        String picker = "section:form:organizationPicker:";
        change(picker + "searchName", "nothing like it");
        tester.assertListView(picker + "organizationListViewContainer:organizationListView", List.of());
        // A cleared search lists every company.
        change(picker + "searchName", "");
        assertEquals(2, ((ListView<?>) tester.getComponentFromLastRenderedPage(
                picker + "organizationListViewContainer:organizationListView")).getList().size());
        // "et" matches only Beta, so the link at index 0 loads Beta into the company editor.
        change(picker + "searchName", "et");
        tester.clickLink(picker + "organizationListViewContainer:organizationListView:0:organizationLink");
        tester.assertModelValue(COMPANY + "columns:5:columnValueEdit", "Beta");
        change(COMPANY + "columns:8:columnValueEdit", "Osaka");
        tester.executeAjaxEvent(COMPANY + "recordEditorSubmit", "click");
        assertEquals("1 1 Acme Tokyo, 2 2 Beta Osaka", organizations());
    }

    @Test
    @Order(3)
    void aUserJoinsACompanyAndLeavesIt() throws SQLException {
        open("企業の所属メンバー");
        choose("section:companySelecter", "Acme", 1);
        String members = "section:companyUserLinkSelecter:";
        // Selecting row 1 of the right table links user 1 to Acme, id 1, as the next query shows.
        tester.clickLink(members + "rightSelecter:datatable:body:rows:1:cells:1:cell:select");
        assertNotEquals("レコードがありません.", ((TableView) tester.getComponentFromLastRenderedPage(members + "rightSelecter"))
                .getSelectedContactLabel());
        assertEquals(List.of("1 1"), rows("select ORGANIZATION_ID, USER_ID from ORGANIZATION_USER_LINK"));
        tester.assertLabel(members + "leftSelecter:datatable:body:rows:1:cells:3:cell", ADMIN);
        tester.clickLink(members + "leftSelecter:datatable:body:rows:1:cells:1:cell:select");
        // Removing the member keeps the link row and sets its ORGANIZATION_ID back to -1.
        assertEquals(List.of("-1 1"), rows("select ORGANIZATION_ID, USER_ID from ORGANIZATION_USER_LINK"));
    }

    @Test
    @Order(4)
    void newDepartmentsHangUnderTheChosenCompany() throws SQLException {
        for (String name : new String[]{"Sales", "Support"}) {
            open("部署の登録");
            choose("section:form:companySelecter", "Acme", 1);
            fillOrganization(DEPARTMENT, name, "Tokyo");
        }
        // The departments take the next ids, 3 and 4, and take the chosen company's id, 1, as
        // PARENT_ID.
        assertEquals("1 1 Acme Tokyo, 2 2 Beta Osaka, 3 1 Sales Tokyo, 4 1 Support Tokyo", organizations());
    }

    @Test
    @Order(5)
    void aDepartmentIsChosenUnderItsCompanyChangedAndSaved() throws SQLException {
        open("部署の編集");
        choose("section:form:companySelecter", "Acme", 1);
        tester.clickLink("section:form:sectionSelecter:organizationSelecter" + ROWS + "2:cells:1:cell:select");
        tester.assertModelValue(DEPARTMENT + "columns:5:columnValueEdit", "Support");
        change(DEPARTMENT + "columns:8:columnValueEdit", "Kyoto");
        tester.executeAjaxEvent(DEPARTMENT + "recordEditorSubmit", "click");
        assertEquals("1 1 Acme Tokyo, 2 2 Beta Osaka, 3 1 Sales Tokyo, 4 1 Support Kyoto", organizations());
    }

    @Test
    @Order(6)
    void theDepartmentsOfTheChosenCompanyAreListed() {
        open("部署の編集");
        choose("section:form:companySelecter", "Acme", 1);
        String sections = "section:form:sectionSelecter:organizationSelecter:tableView:datatable";
        assertEquals(2, ((DataTable<?, ?>) tester.getComponentFromLastRenderedPage(sections)).getRowCount());
        // Acme has two departments with Sales in row 1; Beta has none.
        tester.assertLabel(sections + ":body:rows:1:cells:3:cell", "Sales");
        open("部署の編集");
        choose("section:form:companySelecter", "Beta", 1);
        assertEquals(0, ((DataTable<?, ?>) tester.getComponentFromLastRenderedPage(sections)).getRowCount());
    }

    /**
     * Path of the given entry within a weekday's row of the hours table, ending in a colon so a
     * field name can follow.
     */
    static String picker(int day, int entry) {
        return HOURS + "bizTimeTable:flexRows:" + day + ":flexRow:flexColumns:" + entry + ":flexColumn:flexContent:";
    }

    static void chooseSales() {
        open("部署の営業時間");
        choose(HOURS + "companySelecter", "Acme", 1);
        // Row 1 under Acme is Sales, ORGANIZATION_ID 3, the department every hours test edits.
        tester.clickLink(HOURS + "sectionSelecter:organizationSelecter" + ROWS + "1:cells:1:cell:select");
        tester.assertLabel(HOURS + "orgName", "Sales");
    }

    /** Adds an entry to a weekday (0 = Monday) with the plus button and saves it. */
    static void addHours(int day, String start, String end) {
        // saveHours always fills entry 0 of the day, so on a day with no entries it fills the
        // entry just added.
        tester.clickLink(HOURS + "bizTimeTable:flexRows:" + day + ":flexRow:flexRowPlusLink");
        saveHours(day, start, end);
    }

    static void saveHours(int day, String start, String end) {
        type(picker(day, 0) + "startTime", start);
        type(picker(day, 0) + "endTime", end);
        tester.executeAjaxEvent(picker(day, 0) + "saveButton", "click");
    }

    static List<String> hours() throws SQLException {
        // Sorted by weekday, then by entry number. DAY_OF_WEEK is the row index plus one, so
        // Monday's row 0 is stored as 1.
        return rows("select ORGANIZATION_ID, DAY_OF_WEEK, ENTRY_NUM, DISABLE, START_TIME, END_TIME"
                + " from ORGANIZATION_BIZ_HOURS order by 2, 3");
    }

    @Test
    @Order(7)
    void aRemovedEntryStaysRemovedWhenTheDepartmentIsChosenAgain() throws SQLException {
        chooseSales();
        addHours(0, "09:00", "17:00");
        addHours(2, "10:00", "12:00");
        // Minus on Wednesday's entry sets DISABLE = 1 on its row instead of deleting it, and the
        // stored times come back with seconds.
        tester.executeAjaxEvent(picker(2, 0) + "minusButton", "click");
        assertEquals(List.of("3 1 1 0 09:00:00 17:00:00", "3 3 1 1 10:00:00 12:00:00"), hours());
        // Reselecting Sales reloads the hours: Monday's entry shows, and the disabled Wednesday
        // entry does not.
        tester.clickLink(HOURS + "sectionSelecter:organizationSelecter" + ROWS + "1:cells:1:cell:select");
        tester.assertComponent(picker(0, 0), StartEndTimePicker.class);
        tester.assertModelValue(picker(0, 0) + "startTime", "09:00:00");
        tester.assertListView(HOURS + "bizTimeTable:flexRows:2:flexRow:flexColumns", List.of());
    }

    @Test
    @Order(8)
    void hoursAreSavedWhicheverInitializerCreatedTheTable() throws SQLException {
        // Two create statements for the same table, one from the timecard plugin's Initializer and
        // one from OrganizationBizHours; saving must work with either.
        String[] creators = {new org.torverio.plugin.timecard.Initializer().getCreateSqlOrgBizHours(),
            new OrganizationBizHours().getCreateSentence()};
        for (String create : creators) {
            jdbc().execute("drop table ORGANIZATION_BIZ_HOURS");
            jdbc().execute(create);
            chooseSales();
            addHours(0, "08:00", "16:00");
            // Saving 09:00 over the 08:00 entry updates the same row, leaving one row with entry
            // number 1.
            saveHours(0, "09:00", "17:00");
            assertEquals(List.of("3 1 1 0 09:00:00 17:00:00"), hours());
        }
    }

    @Test
    @Order(9)
    void aManagementUserAddsAMemberToTheCompanyTheSelecterIsLockedTo() throws SQLException {
        // Adds user 2, mgr, whose passkey is computed by PasswordCripter from the account and
        // password, links the user to auth 3, and links it to organization -1.
        jdbc().execute("insert into USER(USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) values ('mgr', 'mgr@example.com', '"
                + PasswordCripter.get("mgr", "pw") + "', 'key')");
        jdbc().execute("insert into USER_AUTH_LINK(USER_ID, AUTH_ID) values (2, 3)");
        jdbc().execute("insert into ORGANIZATION_USER_LINK(ORGANIZATION_ID, USER_ID) values (-1, 2)");
        signIn("mgr", "pw");
        open("企業の所属メンバー");
        change("section:companyUserLinkSelecter:searchTextField", "%");
        tester.clickLink("section:companyUserLinkSelecter:rightSelecter:datatable:body:rows:1:cells:1:cell:select");
        // After the click, user 1 is linked to company 1 again, while mgr's own link stays at -1.
        assertEquals(List.of("1 1", "-1 2"), rows("select ORGANIZATION_ID, USER_ID from ORGANIZATION_USER_LINK order by 2"));
    }
}
