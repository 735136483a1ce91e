/*
 * Drives the employee screen of the user administration through Wicket's tester, against data that
 * is seeded once for the class. companiesAndAccounts installs the application, signs in as the
 * admin, and inserts two companies, three accounts and the links between them. The first test
 * reaches the screen by menu, picks a company through the organization Selecter, and then searches
 * that company's accounts. It uses search to post a typed value with an Ajax change event and rows
 * to read the re-rendered DataTable's row count. The second test builds an EmployeePicker directly
 * on a rendered page and loads its list while the search field is emptied.
 */
package org.torverio.plugin.employee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestHandler;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.torverio.TorverioPage;
import org.torverio.WebAppTest;
import org.torverio.admin.Admin;
import org.torverio.admin.users.UserEditor;
import org.torverio.index.Index;

/**
 * The employee screen of the user administration: a company is picked, then the accounts linked
 * to it are searched by part of their name.
 */
class EmployeeEditorTest extends WebAppTest {

    /**
     * These are page-relative component paths: SELECTER is the account search of the section and
     * COMPANY is the nested organization Selecter, and search and rows append their own child
     * paths to them.
     */
    static final String SELECTER = "section:userSelecter";
    static final String COMPANY = "section:companySelecter:organizationSelecter";

    @BeforeAll
    static void companiesAndAccounts() {
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
        // Each organization is its own parent here, since PARENT_ID equals ORGANIZATION_ID.
        jdbc().execute("INSERT INTO ORGANIZATION(ORGANIZATION_ID, PARENT_ID, ORGANIZATION_NAME, ORGANIZATION_KANA, ZIPCODE, ADDRESS, PHONE)"
                + " VALUES (10, 10, 'Acme', 'A', '1', 'a', '1'), (20, 20, 'Other', 'O', '1', 'a', '1')");
        jdbc().execute("INSERT INTO USER(USER_ID, USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY)"
                + " VALUES (11, 'tanaka', 't@x', 'p', 'k'), (12, 'tanabe', 'b@x', 'p', 'k'), (13, 'suzuki', 's@x', 'p', 'k')");
        // Acme (10) holds tanaka (11) and suzuki (13), while Other (20) holds tanabe (12), so the
        // account searches after picking Acme can only find 11 and 13.
        jdbc().execute("INSERT INTO ORGANIZATION_USER_LINK(ORGANIZATION_ID, USER_ID) VALUES (10, 11), (10, 13), (20, 12)");
    }

    /** Types into a Selecter's search field, as a user does (the change event). */
    static void search(String selecter, String text) {
        Component field = tester.getComponentFromLastRenderedPage(selecter + ":searchTextField");
        // The value is put into the request's post parameters under the field's input name before
        // the event fires, so the change event processes it just as typed input would be.
        tester.getRequest().getPostParameters().setParameterValue(((TextField<?>) field).getInputName(), text);
        tester.executeAjaxEvent(field, "change");
    }

    static long rows(String selecter) {
        // This reads the row count after the last Ajax re-render, so it must run after search has
        // returned.
        return ((DataTable<?, ?>) tester.getComponentFromLastRenderedPage(selecter + ":tableView:datatable")).getRowCount();
    }

    @Test
    void theAccountsOfThePickedCompanyAreFoundByPartOfTheirName() {
        tester.startPage(Index.class);
        clickMenu("管理");
        clickMenu("ユーザー管理");
        clickMenu("従業員情報");
        tester.assertRenderedPage(EmployeeMain.class);
        tester.assertComponent("section", EmployeeEditor.class);

        // "Ac" matches only Acme, so one row is listed; the visit stops at the first AjaxLink
        // inside the Selecter, and the test relies on that being the link of this single row.
        search(COMPANY, "Ac");
        assertEquals(1, rows(COMPANY));
        AjaxLink<?> pick = ((MarkupContainer) tester.getComponentFromLastRenderedPage(COMPANY)).visitChildren(AjaxLink.class,
                (AjaxLink<?> link, IVisit<AjaxLink<?>> visit) -> visit.stop(link));
        tester.clickLink(pick);

        // Among Acme's accounts, "tana" finds only tanaka because tanabe belongs to Other, "k"
        // finds both tanaka and suzuki, and "nobody" finds none.
        search(SELECTER, "tana");
        assertEquals(1, rows(SELECTER));
        tester.assertContains("tanaka");
        search(SELECTER, "k");
        assertEquals(2, rows(SELECTER));
        search(SELECTER, "nobody");
        assertEquals(0, rows(SELECTER));

        // The two back links are each tested from the employee screen, which is why the screen is
        // opened again in between.
        clickMenu("ユーザー編集に戻る");
        tester.assertRenderedPage(UserEditor.class);
        clickMenu("従業員情報");
        clickMenu("管理に戻る");
        tester.assertRenderedPage(Admin.class);
    }

    @Test
    void theEmployeePickerListsEveryEmployeeWhenItsSearchFieldIsCleared() {
        jdbc().execute("INSERT INTO EMPLOYEE(ORGANIZATION_ID, USER_ID, EMPLOYEE_NAME, EMPLOYEE_KANA)"
                + " VALUES (10, 11, 'Tanaka', 'T'), (10, 13, 'Suzuki', 'S')");
        tester.startPage(Index.class);
        TorverioPage page = (TorverioPage) tester.getLastRenderedPage();
        // onEmployeePickerSelected is overridden with an empty body because no employee is
        // selected in this test.
        EmployeePicker picker = new EmployeePicker("picker", page) {
            @Override
            public void onEmployeePickerSelected(AjaxRequestTarget target, EmployeeInfo info) {
            }
        };
        // an emptied field's model object, as Wicket converts the empty input
        picker.get("searchName").setDefaultModelObject(null);
        // loadEmployeeList is given a new AjaxRequestHandler for the rendered page without any
        // real Ajax request; the size read afterwards shows that a null search name matched both
        // employees inserted above.
        picker.loadEmployeeList(new AjaxRequestHandler(page));
        assertEquals(2, ((ListView<?>) picker.get("employeeListViewContainer:employeeListView")).getList().size());
    }
}
