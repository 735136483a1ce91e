/*
 * Drives the Admin hub through the shared Wicket tester. The first test installs, signs in as the
 * admin and clicks every sub menu two levels deep; the second downloads the database, changes it,
 * and uploads the saved copy to undo the change. Tests run in @Order order, and the second neither
 * installs nor signs in, so it depends on the session and database the first leaves behind.
 */
package org.torverio.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.Page;
import org.apache.wicket.util.file.File;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;
import org.torverio.components.TorverioMenu;

/** The Admin hub, every screen it leads to, and its database download and upload. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest extends WebAppTest {

    /**
     * Collects the caption label of each TorverioMenu inside the last rendered page's subMenu
     * container, in visit order, so callers can click menus by caption.
     */
    static List<String> subMenus() {
        List<String> captions = new ArrayList<>();
        ((MarkupContainer) tester.getLastRenderedPage().get("subMenu")).visitChildren(TorverioMenu.class,
                (TorverioMenu m, IVisit<Void> visit) -> captions.add(
                        m.get("torverioMenuLink:torverioMenuCaption").getDefaultModelObjectAsString()));
        return captions;
    }

    @Test
    @Order(1)
    void theAdminHubShowsEverySubMenu() {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        tester.assertRenderedPage(Admin.class);
        String page = tester.getLastResponseAsString();
        // Markup ids the hub must render; a missing id fails with that id as the message.
        for (String menu : new String[]{"adminToTop", "organization", "userAdmin", "pluginManage", "localize", "dbAdmin", "AdminToTheme"}) {
            assertTrue(page.contains("id=\"" + menu + "\""), menu);
        }
        // Every sub menu of the hub, and every sub menu of the pages they open, renders.
        for (String caption : subMenus()) {
            // Reopens the hub for each caption, because a click navigates away and the next
            // caption must be clicked on the hub again.
            tester.startPage(Admin.class);
            clickMenu(caption);
            // Remembers the page the caption opened and reopens it before each inner click, so
            // every inner menu is clicked from that page.
            Class<? extends Page> target = tester.getLastRenderedPage().getClass();
            for (String inner : subMenus()) {
                tester.startPage(target);
                clickMenu(inner);
            }
        }
    }

    @Test
    @Order(2)
    void theDatabaseIsDownloadedAndTheUploadedOneReplacesIt() throws Exception {
        tester.startPage(Admin.class);
        clickMenu("データ管理");
        tester.assertComponent("section", DataBaseAdmin.class);
        // An upload without a file only restarts the database, and the application goes on.
        tester.newFormTester("section:controlForm").submit("uploadButton");
        assertTrue(jdbc().isExistTable("USER"));
        clickMenu("データ管理");
        tester.newFormTester("section:controlForm").submit("downloadDatabase");
        byte[] download = tester.getLastResponse().getBinaryContent();
        // Decodes only the first ten bytes as ISO-8859-1, which maps each byte to one char, and
        // checks that they begin with "H:2". This shows the response carries database file bytes
        // and not a page.
        assertTrue(new String(download, 0, 10, StandardCharsets.ISO_8859_1).startsWith("H:2"));
        Path saved = Files.createTempFile("torverio", ".mv.db");
        Files.write(saved, download);

        // The saved copy has no such table, so its absence after the upload shows the uploaded
        // file replaced the live database.
        jdbc().execute("create table MARKER(ID int)");
        tester.startPage(Admin.class);
        clickMenu("データ管理");
        FormTester form = tester.newFormTester("section:controlForm");
        form.setFile("uploadField", new File(saved.toFile()), "application/octet-stream");
        form.submit("uploadButton");
        assertFalse(jdbc().isExistTable("MARKER"));
        clickMenu("管理");
        tester.assertRenderedPage(Admin.class);
        assertTrue(tester.getLastResponseAsString().contains("id=\"dbAdmin\""));
    }
}
