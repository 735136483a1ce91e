/*
 * Builds the form for registering a new section as a child of a company. drawContent creates every
 * component, so the fields stay null until it runs. It makes an Organization bound to the page's
 * JDBC supplier, puts an OrganizationEditor and a company selector into one form, and adds the
 * form to the section. When a company is picked or locked in the selector, its id is copied into
 * the editor's ParentId column.
 */
package org.torverio.admin.organization;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.data.Organization;
import org.torverio.components.tableview.Record;

public class SectionNew extends TorverioSection{
	private Organization company;
	private OrganizationSelecter companySelecter;
	private OrganizationEditor organizationEditor;
	private Form form;
	
	public SectionNew(String id, TorverioPage page) {
		super(id, page);
	}

	@Override
	public void drawContent() {
		// company supplies the ParentId column name that both selector callbacks use to address
		// the editor.
		company=new Organization();
		company.setJdbcSupplier(page);
		company.OrganizationId.setAlias(getSentence("部署ID"));
		company.OrganizationName.setAlias(getSentence("部署名"));
		
		form = new Form<>("form");
		
		organizationEditor=new OrganizationEditor("organizationEditor",page){
			@Override
			public void onOrganizationEditorSubmit(AjaxRequestTarget target, Form form) {
			}
		};
		// Needed so that target.add(organizationEditor) in onSelected can re-render the editor
		// through Ajax.
		organizationEditor.setOutputMarkupId(true);
		form.add(organizationEditor);
		
		companySelecter=new OrganizationSelecter("companySelecter",page) {
			@Override
			public String getTitle() {
				return getSentence("会社選択");
			}

			/**
			 * 会社選択イベント
			 * @param target
			 * @param record 
			 */
			@Override
			public void onSelected(AjaxRequestTarget target, Record record) {
				// 会社を選択した時すぐに確定する
				organizationEditor.setColumnValue(company.ParentId.getName(), getSelectedOrganizationId()+"");
				// Without this the new ParentId value would not appear in the browser until the
				// next full render.
				target.add(organizationEditor);
			}

			@Override
			public int getMode() {
				return MODE_COMPANY_ONLY;
			}

			@Override
			public void onSelectAndLocked() {
				// There is no Ajax target here, so the value is set without a re-render. The int
				// id is turned into text by the +"" step, so id 12 becomes "12".
				organizationEditor.setColumnValue(company.ParentId.getName(), getSelectedOrganizationId()+"");
			}
		};
		form.add(companySelecter);
		
		add(form);
	}
	
	@Override
	public String getTitle() {
		return getSentence("部署の新規登録");
	}
}
