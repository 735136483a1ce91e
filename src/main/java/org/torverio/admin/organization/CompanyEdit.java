/*
 * Admin section for editing a company. An OrganizationPicker in company-select mode and an
 * OrganizationEditor share one form. When a company is picked, its OrganizationId is loaded into
 * the editor and the editor is re-rendered through Ajax. The editor's submit hook is left empty.
 */
package org.torverio.admin.organization;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class CompanyEdit extends TorverioSection {

    private Form form;
    private OrganizationEditor companyEditor;
    private OrganizationPicker organizationPicker;

    public CompanyEdit(String id, TorverioPage page) {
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
        // Needed so that target.add(companyEditor) in the picker callback can find and replace the
        // editor in the page.
        companyEditor.setOutputMarkupId(true);
        form.add(companyEditor);

        organizationPicker = new OrganizationPicker("organizationPicker", page) {
            @Override
            public void onOrganizationSelected(AjaxRequestTarget target) {
                System.out.println(getSelectedOrganization());
                // The picker field and the anonymous instance are the same object once drawContent
                // has assigned it, so reading through the field gives the same selection.
                int orgId = organizationPicker.getSelectedOrganization().OrganizationId;
                companyEditor.loadOrganization(orgId);
                // Only the editor is re-rendered; the picker keeps its current markup.
                target.add(companyEditor);

            }
        };
        organizationPicker.setMode(OrganizationPicker.MODE_COMPANY_SELECT);
        form.add(organizationPicker);
        add(form);
    }

    @Override
    public String getTitle() {
        return getSentence("企業情報の編集");
    }

}
