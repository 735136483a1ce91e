/*
 * Admin section for registering a company. It puts an OrganizationEditor in a form and then
 * creates an Organization table object that is bound to the page for database access. The editor's
 * submit hook is left empty.
 */
package org.torverio.admin.organization;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.data.Organization;

public class CompanyNew extends TorverioSection {

    private Form form;
    private OrganizationEditor companyEditor;
    private Organization organization;

    public CompanyNew(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        form = new Form("form");
        companyEditor = new OrganizationEditor("companyEditor", page) {
            @Override
            public void onOrganizationEditorSubmit(AjaxRequestTarget target, Form form) {

            }

        };
        form.add(companyEditor);
        add(form);

        // The page acts as the JDBC supplier, so this table object uses the page's database
        // access.
        organization = new Organization();
        organization.setJdbcSupplier(page);

    }

    @Override
    public String getTitle() {
        return getSentence("会社登録");
    }
 
}
