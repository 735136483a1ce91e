/*
 * Lets an administrator edit a section by first choosing its company and then the section. Picking
 * a company writes its name into the company search field and stores its ID. It then narrows the
 * section selector to that parent and refreshes it. Picking a section stores its ID and loads it
 * into the OrganizationEditor. The selectors are repainted through Ajax and keep output markup IDs
 * for that.
 */
package org.torverio.admin.organization;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.data.Organization;
import org.torverio.components.tableview.Record;

public class SectionEdit extends TorverioSection {


    private Form form;
    private OrganizationSelecter companySelecter;
    private OrganizationSelecter sectionSelecter;
    private OrganizationEditor organizationEditor;

    private Organization organization;

    private Model<Integer>selectedCompanyId;
    private Model<Integer>selectedSectionId;


    public SectionEdit(String id, TorverioPage page) {
        super(id,page);
    }

    @Override
    public void drawContent() {

        // -1 marks that nothing has been chosen yet.
        selectedCompanyId = Model.of(-1);
        selectedSectionId = Model.of(-1);

        form = new Form<>("form");

        companySelecter = createCompanySelecter();

        form.add(companySelecter);

        sectionSelecter = createSectionSelecter();

        form.add(sectionSelecter);

        organizationEditor = new OrganizationEditor("organizationEditor",page) {
            @Override
            public void onOrganizationEditorSubmit(AjaxRequestTarget target, Form form) {

            }
        };

        form.add(organizationEditor);

        add(form);

        organization = new Organization();
        organization.setJdbcSupplier(page);
        // Aliases follow the page language as in OrganizationSelecter, so record fields can be
        // looked up by them in the onSelected handlers, which only run after drawContent has
        // finished.
        organization.setAliasFromLogicalName(page.getLanguage());

    }

    private OrganizationSelecter createSectionSelecter() {
        sectionSelecter = new OrganizationSelecter("sectionSelecter",page) {
            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {
                SectionEdit.this.selectedSectionId.setObject(Integer.valueOf(record.get(SectionEdit.this.organization.OrganizationId.getAlias())));
                SectionEdit.this.onSectionSelected(target,record);
            }

            @Override
            public String getTitle() {
                return getSentence("部署選択");
            }

            @Override
            public int getMode() {
                return MODE_ORGAN_ONLY;
            }
        };
        sectionSelecter.setOutputMarkupId(true);

        return sectionSelecter;
    }

    private void onSectionSelected(AjaxRequestTarget target, Record record) {
        // The editor is cleared first so fields from the previously loaded section do not remain.
        organizationEditor.clear();
        organizationEditor.loadOrganization(selectedSectionId.getObject());
        target.add(organizationEditor);
    }

    private void onCompanySelected(AjaxRequestTarget target, Record selected) {
        // The parent ID must be set before select so the section query is built with the company
        // filter.
        sectionSelecter.setParentId(selectedCompanyId.getObject());
        sectionSelecter.setSearchText("%");
        sectionSelecter.select(target);
        target.add(sectionSelecter);
    }

    private OrganizationSelecter createCompanySelecter() {
        companySelecter = new OrganizationSelecter("companySelecter",page) {
            @Override
            public String getTitle() {
                return getSentence("会社選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {

                // The chosen company's name is put into the company search field, and the selector
                // is repainted to show it.
                setSearchText(record.get(SectionEdit.this.organization.OrganizationName.getAlias()));
                target.add(this);
                SectionEdit.this.selectedCompanyId.setObject(Integer.valueOf(record.get(SectionEdit.this.organization.OrganizationId.getAlias())));
                SectionEdit.this.onCompanySelected(target,record);
            }

            @Override
            public int getMode() {
                return MODE_COMPANY_ONLY;
            }

            @Override
            public void onSelectAndLocked(){
                // When the company is locked for the user, only its ID is recorded here; the
                // section selector gets no parent from this hook.
                SectionEdit.this.selectedCompanyId.setObject(getSelectedOrganizationId());
            }
        };
        companySelecter.setOutputMarkupId(true);
        return companySelecter;

    }

    @Override
    public String getTitle() {
        return getSentence("部署の編集");
    }
}
