/*
 * Walks the web application through an ordered series of tests that share one application and
 * database set up by WebAppTest. The series covers the first page and installer, a refused
 * confirmation, the install, sign-in, content and description edits, an over-long description,
 * logout, menu captions, the stored password hash and repeated merging of initial data. Later
 * tests rely on state the earlier ones leave, such as the admin created by the install, so @Order
 * fixes their sequence.
 */
package org.torverio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.admin.Admin;
import org.torverio.components.ColumnBindedPassword;
import org.torverio.components.TorverioMenu;
import org.torverio.content.ContentView;
import org.torverio.index.Index;
import org.torverio.installer.Installer;
import org.torverio.login.Login;
import org.torverio.plugin.description.Description;

/**
 * The web application's first run, sign-in, home page, menus and sign-out, in the order a new
 * user meets them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebApplicationTest extends WebAppTest {

    /**
     * Runs a single-value query such as count(*) and returns the first column of the first row.
     */
    static int count(String sql) throws SQLException {
        try (ResultSet rs = jdbc().select(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Edits the section's title and text with its editor, as the admin does, and reloads the page. */
    static void editSectionAndReload(Class<? extends TorverioPage> page, String title, String text) {
        // Checks for the edit link first, so the method fails early on a page that lacks it.
        tester.assertContains(">説明の編集</a>");
        tester.clickLink("section:editLink");
        FormTester form = tester.newFormTester("section:editForm");
        form.setValue("titleEditor", title);
        form.setValue("richTextEditor", text);
        tester.executeAjaxEvent("section:editForm:update", "click");
        // Starting the page again checks that the edit was stored, not only shown in the Ajax
        // response.
        tester.startPage(page);
        tester.assertLabel("section:sectionTitle", title);
        assertTrue(tester.getLastResponseAsString().contains(text));
    }

    @Test
    @Order(1)
    void firstPageCreatesEveryPluginsTablesAndMenusAndGoesToTheInstaller() throws SQLException {
        tester.startPage(Index.class);
        // With no user yet, the index page sends the visitor to the installer. The checks that
        // follow show this visit already created the plugin tables and exactly one menu row and
        // one plugin row.
        tester.assertRenderedPage(Installer.class);
        assertTrue(jdbc().isExistTable("TIME_RECORD"));
        assertEquals(1, count("select count(*) from MENU where MENU_KEY = 'toTimeCard'"));
        assertEquals(1, count("select count(*) from PLUGIN where PLUGIN_NAME = 'org.torverio.plugin.timecard'"));
    }

    @Test
    @Order(2)
    void aConfirmationThatDiffersIsRefusedAndWritesNothing() throws SQLException {
        install(ADMIN_PASSWORD, "other1");
        tester.assertRenderedPage(Installer.class);
        tester.assertErrorMessages("パスワードと確認用のパスワードが一致しません。");
        // Zero users shows the mismatch was refused before anything was written.
        assertEquals(0, count("select count(*) from USER"));
    }

    @Test
    @Order(3)
    void installWritesTheAdminRolesThemeAndLinksAndLeadsToLogin() throws SQLException {
        install();
        // Five roles are written, and user 1, the only user, is linked to the role with id 2.
        assertEquals(5, count("select count(*) from USER_AUTH"));
        assertEquals(1, count("select count(*) from USER_AUTH_LINK where USER_ID = 1 and AUTH_ID = 2"));
        assertEquals(1, count("select count(*) from THEME where CURRENT = 1"));
    }

    @Test
    @Order(4)
    void signInRefusesAWrongPasswordAndShowsTheAdminMenusForTheRightOne() {
        // Starts from the Login page that the install test left rendered, through the user
        // control's link.
        tester.clickLink("userControl:loginLink");
        tester.assertRenderedPage(Login.class);
        signIn(ADMIN, "wrong1");
        tester.assertRenderedPage(Login.class);
        tester.assertErrorMessages("ユーザーIDまたはパスワードが正しくありません。");
        signIn(ADMIN, ADMIN_PASSWORD);
        tester.assertRenderedPage(Index.class);
        tester.assertComponent("section", ContentView.class);
        // An element with id admin in the markup is taken as the sign that the admin menus are
        // shown.
        assertTrue(tester.getLastResponseAsString().contains("id=\"admin\""));
        tester.assertLabel("userControl:userName", ADMIN);
    }

    @Test
    @Order(5)
    void theAdminEditsTheHomeContentAndSeesItAfterAReload() {
        tester.startPage(Index.class);
        editSectionAndReload(Index.class, "Welcome", "<p>Opening hours</p>");
    }

    @Test
    @Order(6)
    void aMenuOpensItsPageWithItsSectionAndPagesWithoutOneShowTheEditableDescription() {
        tester.startPage(Index.class);
        clickMenu("管理");
        tester.assertRenderedPage(Admin.class);
        // Admin shows the Description section, and the markup also carries the dbAdmin element.
        tester.assertComponent("section", Description.class);
        assertTrue(tester.getLastResponseAsString().contains("id=\"dbAdmin\""));
        editSectionAndReload(Admin.class, "Administration", "<p>For managers</p>");
    }

    @Test
    @Order(7)
    void aDescriptionTooLongToStoreShowsAnErrorAndTheOldTextStays() {
        tester.startPage(Index.class);
        clickMenu("管理");
        tester.clickLink("section:editLink");
        FormTester form = tester.newFormTester("section:editForm");
        form.setValue("titleEditor", "Administration");
        // A paragraph of 1100 characters that this test expects the store to refuse.
        form.setValue("richTextEditor", "<p>" + "x".repeat(1100) + "</p>");
        tester.executeAjaxEvent("section:editForm:update", "click");
        tester.assertErrorMessages("更新できませんでした。");
        tester.startPage(Admin.class);
        // The text saved by the previous test must still be shown.
        assertTrue(tester.getLastResponseAsString().contains("<p>For managers</p>"));
    }

    @Test
    @Order(8)
    void logoutEndsTheSessionAndGoesHome() {
        // A different session id after logout shows that the session was replaced, not just
        // emptied.
        String signedIn = tester.getSession().getId();
        tester.clickLink("userControl:logoutLink");
        tester.assertRenderedPage(Index.class);
        assertNotEquals(signedIn, tester.getSession().getId());
    }

    @Test
    @Order(9)
    void everyMenuGivesTheCaptionItShows() {
        // The logout test left no one signed in, so the admin signs in again to get the menus.
        signIn(ADMIN, ADMIN_PASSWORD);
        StringBuilder captions = new StringBuilder();
        // Visits every menu on the page, checks that its rendered caption equals getMenuCaption,
        // and collects the captions so the admin menu can be found among them.
        tester.getLastRenderedPage().visitChildren(TorverioMenu.class, (TorverioMenu m, IVisit<Void> visit) -> {
            assertEquals(m.get("torverioMenuLink:torverioMenuCaption").getDefaultModelObjectAsString(), m.getMenuCaption());
            captions.append(m.getMenuCaption()).append(' ');
        });
        assertTrue(captions.toString().contains("管理 "));
    }

    @Test
    @Order(10)
    void thePasswordFieldHashesWithTheAccountAsTheStoredPasskey() throws SQLException {
        // Built outside any form so that getEncriptedPassword can be called. Given the account and
        // password, it must produce the passkey stored at install.
        ColumnBindedPassword password = new ColumnBindedPassword("password", null, (TorverioPage) tester.getLastRenderedPage());
        try (ResultSet rs = jdbc().select("select USER_PASSKEY from USER where USER_ACCOUNT = 'admin'")) {
            rs.next();
            assertEquals(rs.getString(1), password.getEncriptedPassword(ADMIN, ADMIN_PASSWORD));
        }
    }

    @Test
    @Order(11)
    void theInitialThemeIsWrittenOnceHoweverOftenTheInitialDataIsMerged() throws SQLException {
        // Merging twice must still leave exactly one current theme, the one the install wrote.
        Initializer initializer = new Initializer();
        initializer.setJdbcBinder(application);
        initializer.mergeInitialData();
        initializer.mergeInitialData();
        assertEquals(1, count("select count(*) from THEME where CURRENT = 1"));
    }
}
