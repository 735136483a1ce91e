/*
 * Creates accounts through NewUser, edits one through the account editor, and signs in with each
 * account to check what its role reaches. Helpers set a field and fire its Ajax change, and read
 * single values straight from the USER, USER_AUTH_LINK, USER_AUTH and ORGANIZATION_USER_LINK
 * tables. Tests run in @Order order over one database: the first installs and creates carol and
 * dave, the second fails to create erin, and the third edits dave.
 */
package org.torverio.admin.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.wicket.util.tester.FormTester;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.PasswordCripter;
import org.torverio.WebAppTest;
import org.torverio.admin.Admin;
import org.torverio.index.Index;

/** Creating and editing accounts on the user admin screens, and signing in with them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAdminTest extends WebAppTest {

    static final String EDITOR = "section:mainForm:recordEditor:columns:";

    /** Types into a field and leaves it, as a browser fires "change". */
    static void type(String form, String field, String value) {
        // Sets the value through a FormTester, then fires change so that the field's Ajax behavior
        // posts it.
        tester.newFormTester(form).setValue(field, value);
        tester.executeAjaxEvent(form + ":" + field, "change");
    }

    static String query(String sql) throws SQLException {
        try (ResultSet rs = jdbc().select(sql)) {
            // Returns the first column of the first row, or null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Fills NewUser's form; role is the index of the radio (0 SYSTEM .. 4 GUEST), -1 for none. */
    static void createAccount(String account, String password, int role) {
        clickMenu("アカウント新規作成");
        tester.assertComponent("section", NewUser.class);
        type("section:mainForm", "recordEditor:columns:4:columnValueEdit", account);
        type("section:mainForm", "recordEditor:columns:5:columnValueEdit", account + "@example.com");
        // The password goes out once through its change event and again through FormTester with
        // its confirmation, so both fields hold the same value at the submit click.
        type("section:mainForm", "recordEditor:columns:6:columnValuePassword:password", password);
        FormTester form = tester.newFormTester("section:mainForm");
        form.setValue("recordEditor:columns:6:columnValuePassword:password", password);
        form.setValue("recordEditor:columns:6:columnValuePassword:passwordConfirm", password);
        if (role >= 0) {
            // Radio index 2 yields MANAGEMENT_USER, as the first test reads back; with role -1 no
            // radio is chosen.
            form.select("authLevelChoice:relationalRadioChoice", role);
        }
        tester.executeAjaxEvent("section:mainForm:submitPanel:submitButton", "click");
    }

    @Test
    @Order(1)
    void accountsAreCreatedWithTheirRoleAndAnExistingNameIsRefused() throws SQLException {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("ユーザー管理");
        createAccount("carol", "pass1", 2);
        tester.assertInfoMessages("登録しました。");
        // The stored passkey is PasswordCripter.get(account, password). The API key applies the
        // same function to the account and that passkey, and editor column 7 shows it.
        assertEquals(PasswordCripter.get("carol", "pass1"), query("select USER_PASSKEY from USER where USER_ACCOUNT = 'carol'"));
        String apiKey = PasswordCripter.get("carol", PasswordCripter.get("carol", "pass1"));
        assertEquals(apiKey, query("select USER_APIKEY from USER where USER_ACCOUNT = 'carol'"));
        tester.assertLabel(EDITOR + "7:columnValueView", apiKey);
        assertEquals("MANAGEMENT_USER", query("select AUTH_TYPE from USER join USER_AUTH_LINK L on USER.USER_ID = L.USER_ID"
                + " join USER_AUTH A on A.AUTH_ID = L.AUTH_ID where USER_ACCOUNT = 'carol'"));
        // The new account is linked to organization -1.
        assertEquals("-1", query("select ORGANIZATION_ID from USER join ORGANIZATION_USER_LINK L on USER.USER_ID = L.USER_ID"
                + " where USER_ACCOUNT = 'carol'"));
        // Clears carol's success message, so the next assertInfoMessages sees only the refusal.
        tester.getSession().getFeedbackMessages().clear();
        createAccount("dave", "pass2", 3);
        // A second dave with another password and role is refused; the one dave row keeps pass2,
        // which the later sign-in uses.
        createAccount("dave", "other", 1);
        tester.assertInfoMessages("すでに同名のアカウントが登録されています。");
        assertEquals("1", query("select count(*) from USER where USER_ACCOUNT = 'dave'"));

        // A management user reaches the account admin but not the system admin's menus.
        signIn("carol", "pass1");
        tester.assertRenderedPage(Index.class);
        clickMenu("管理");
        tester.assertRenderedPage(Admin.class);
        // Carol, created with index 2, sees userAdmin but not dbAdmin; dave, created with index 3,
        // gets no admin menu at all.
        assertTrue(tester.getLastResponseAsString().contains("id=\"userAdmin\""));
        assertFalse(tester.getLastResponseAsString().contains("id=\"dbAdmin\""));
        // A plain user does not see the admin menu at all.
        signIn("dave", "pass2");
        tester.assertRenderedPage(Index.class);
        assertFalse(tester.getLastResponseAsString().contains("id=\"admin\""));
    }

    @Test
    @Order(2)
    void anAccountWithoutARoleIsNotCreated() throws SQLException {
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("ユーザー管理");
        createAccount("erin", "pass4", -1);
        tester.assertInfoMessages("権限を選択してください。");
        assertEquals("0", query("select count(*) from USER where USER_ACCOUNT = 'erin'"));
    }

    @Test
    @Order(3)
    void anAccountFoundBySearchIsEditedWithItsRole() throws SQLException {
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("ユーザー管理");
        clickMenu("アカウント編集");
        // "dav" finds dave as row 1 of the selecter's table.
        type("section:editForm", "userSelecter:searchTextField", "dav");
        tester.assertLabel("section:editForm:userSelecter:tableView:datatable:body:rows:1:cells:3:cell", "dave");
        tester.clickLink("section:editForm:userSelecter:tableView:datatable:body:rows:1:cells:1:cell:select");
        String editor = "userRecordEditor:columns:";
        type("section:editForm", editor + "5:columnValueEdit", "dave@example.org");
        type("section:editForm", editor + "6:columnValuePassword:password", "pass3");
        FormTester form = tester.newFormTester("section:editForm");
        form.setValue(editor + "6:columnValuePassword:password", "pass3");
        form.setValue(editor + "6:columnValuePassword:passwordConfirm", "pass3");
        // Index 2 makes dave MANAGEMENT_USER, after which dave's home page shows the admin menu.
        form.select("userAuthChoice:relationalRadioChoice", 2);
        tester.executeAjaxEvent("section:editForm:submitPanel:submitButton", "click");
        assertEquals("dave@example.org", query("select USER_EMAIL from USER where USER_ACCOUNT = 'dave'"));
        assertEquals("MANAGEMENT_USER", query("select AUTH_TYPE from USER join USER_AUTH_LINK L on USER.USER_ID = L.USER_ID"
                + " join USER_AUTH A on A.AUTH_ID = L.AUTH_ID where USER_ACCOUNT = 'dave'"));
        // Signing in with pass3 shows the edit also replaced the password.
        signIn("dave", "pass3");
        tester.assertRenderedPage(Index.class);
        assertTrue(tester.getLastResponseAsString().contains("id=\"admin\""));
    }
}
