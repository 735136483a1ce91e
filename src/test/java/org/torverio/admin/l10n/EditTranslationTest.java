/*
 * Checks the translation table of the localization screen. The first test adds one en_US row,
 * lists each language and pages through the ja_JP list; the second disables every row and opens
 * the screen again. Because @Order fixes the sequence, the second test relies on the install and
 * sign-in done by the first.
 */
package org.torverio.admin.l10n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.navigation.paging.PagingNavigator;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;
import org.torverio.admin.Admin;

/** The translation list of the admin's localization screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditTranslationTest extends WebAppTest {

    /** Chooses a language in the drop-down, whose change reloads the page. */
    static DataTable choose(String language) {
        // Picks the option by its position in the drop-down's choice list. Re-rendering the same
        // page instance then shows the new selection in the returned table.
        DropDownChoice<?> select = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage("section:langSelectForm:langSelect");
        tester.newFormTester("section:langSelectForm").select("langSelect", select.getChoices().indexOf(language));
        tester.startPage(tester.getLastRenderedPage());
        return (DataTable) tester.getComponentFromLastRenderedPage("section:tableView:datatable");
    }

    @Test
    @Order(1)
    void theTranslationsOfTheChosenLanguageAreListedPageByPage() {
        install();
        jdbc().execute("insert into TRANSLATE(LANGUAGE, TRANSLATE_KEY, TRANSLATE_DATA) values ('en_US', 'ADMIN', 'Administrator')");
        signIn(ADMIN, ADMIN_PASSWORD);
        clickMenu("管理");
        clickMenu("言語");
        clickMenu("EDIT_TRANSLATION");
        tester.assertComponent("section", EditTranslation.class);

        assertEquals(1, choose("en_US").getRowCount());
        // The en_US list holds only the inserted row, so its key and text sit in adjacent cells;
        // the tabs and newlines match the table markup's layout.
        assertTrue(tester.getLastResponseAsString().contains("<div>ADMIN</div>\n\t\t</td><td>\n\t\t\t<div>Administrator</div>"));

        DataTable table = choose("ja_JP");
        // ja_JP has enough rows to need more than one page, and its first page shows the ADMIN
        // row.
        assertTrue(table.getPageCount() > 1);
        assertTrue(tester.getLastResponseAsString().contains("<div>ADMIN</div>\n\t\t</td><td>\n\t\t\t<div>システム管理者</div>"));
        // Stops the visit at the first PagingNavigator found and returns it as the visit's result.
        PagingNavigator navigator = tester.getLastRenderedPage().visitChildren(PagingNavigator.class,
                (PagingNavigator n, IVisit<PagingNavigator> visit) -> visit.stop(n));
        tester.clickLink(navigator.get("next"));
        assertEquals(1, table.getCurrentPage());
        // After moving to page index 1, the second page, the ADMIN row from the first page is no
        // longer rendered.
        assertFalse(tester.getLastResponseAsString().contains("<div>ADMIN</div>"));
    }

    @Test
    @Order(2)
    void theScreenOpensWithoutAnyEnabledTranslation() {
        // With DISABLE set on every row, the screen must still build the table and show zero rows.
        jdbc().execute("update TRANSLATE set DISABLE = 1");
        tester.startPage(Admin.class);
        clickMenu("言語");
        clickMenu("EDIT_TRANSLATION");
        tester.assertComponent("section", EditTranslation.class);
        assertEquals(0, ((DataTable) tester.getComponentFromLastRenderedPage("section:tableView:datatable")).getRowCount());
    }
}
