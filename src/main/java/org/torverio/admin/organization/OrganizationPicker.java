/*
 * Lets the user find an organization by typing part of its name and then clicking a match. Each
 * change of the search field runs a SQL query built from the text, the user's role and the picker
 * mode. The query refills the shared organizationList in place, and the list container is then
 * repainted. A click stores the row as the selected organization and then calls the subclass hook
 * onOrganizationSelected. The mode decides whether companies (rows that are their own parent) or
 * sections (rows with another parent) are listed.
 */
package org.torverio.admin.organization;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;

public abstract class OrganizationPicker extends TorverioContentHolder {


    public final static int MODE_COMPANY_SELECT = 0;
    public final static int MODE_ORGAN_SELECT = 1;


    public ArrayList<OrganizationListItem> organizationList;
    public ListView<OrganizationListItem>organizationListView;
    public TextField<String>searchName;
    public WebMarkupContainer organizationListViewContainer;
    /**
     * Read on every query, so setMode takes effect at the next search; without a call the picker
     * lists sections.
     */
    private int mode = MODE_ORGAN_SELECT;

    public OrganizationPicker(String id,TorverioPage page){
        super(id,page);
    }

    public void setMode(int mode){
        this.mode  = mode;
    }


    @Override
    public void drawContent() {
        // The ListView below is built on this list object, so later searches must clear and refill
        // it rather than replace it, or the view would keep showing the old list.
        organizationList = new ArrayList<>();
        searchName = new TextField<>("searchName",Model.of(""));
        searchName.add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                String searchString = searchName.getModelObject();
                // The text is queried here and again inside onOrganizationNameChanged, which
                // subclasses may override; the container is repainted only after both have run.
                drawOrganizationList(searchString);
                onOrganizationNameChanged(target);
                target.add(organizationListViewContainer);
            }
        });
        add(searchName);
        organizationListViewContainer = new WebMarkupContainer("organizationListViewContainer");
        organizationListViewContainer.setOutputMarkupId(true);
        organizationListView = new ListView<OrganizationListItem>("organizationListView",organizationList) {
            @Override
            protected void populateItem(ListItem<OrganizationListItem> item) {
                OrganizationListItem listItem = item.getModelObject();
                AjaxLink labelItem = new AjaxLink("organizationLink") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // The selection is stored before the hook runs so onOrganizationSelected
                        // can read it through getSelectedOrganization.
                        setSelectedOrganization(listItem);
                        onOrganizationSelected(target);
                    }
                };
                Label organizationName = new Label("organizationName",Model.of(listItem));
                labelItem.add(organizationName);
                item.add(labelItem);
            }
        };

        organizationListView.setOutputMarkupId(true);
        organizationListViewContainer.add(organizationListView);
        add(organizationListViewContainer);
    }

    public abstract void onOrganizationSelected(AjaxRequestTarget target);

    public void onOrganizationNameChanged(AjaxRequestTarget target) {
        String searchString = searchName.getModelObject();
        drawOrganizationList(searchString);
    }

    public void drawOrganizationList(String organizationName) {

        organizationList.clear();

        // Doubled percent signs come out of the final String.format as single ones, so a search
        // text of Acme becomes like '%Acme%' and an empty text matches every name.
        String cmd = "select ORGANIZATION_ID, ORGANIZATION_NAME, PARENT_ID from ORGANIZATION where ORGANIZATION_NAME like '%%%s%%' ";

        // Management users only see organizations whose parent is linked to them in
        // ORGANIZATION_USER_LINK; the user ID is formatted into the subquery at once, so the later
        // format call only fills in the name.
        if(this.getCurrentRole().hasRole("MANAGEMENT_USER")){

            String append = " and ORGANIZATION_ID in (\n" +
                    "SELECT ORG.ORGANIZATION_ID FROM ORGANIZATION ORG\n" +
                    "inner join ORGANIZATION_USER_LINK OUL on\n" +
                    "ORG.PARENT_ID = OUL.ORGANIZATION_ID\n" +
                    "where USER_ID = %s \n" +
                    ")\n";

            append = String.format(append,((TorverioSession)getSession()).getUserId());
            cmd += append;
        }

        if(mode == MODE_COMPANY_SELECT){
            cmd += " and ORGANIZATION_ID = PARENT_ID ";
        }

        if(mode ==MODE_ORGAN_SELECT){
            cmd += " and ORGANIZATION_ID <> PARENT_ID ";
        }

        // Disabled organizations are left out in every mode and role.
        cmd += " and ORGANIZATION.DISABLE = 0";

        // quotes in the search text are doubled so they stay inside the string literal
        String escapedName = organizationName == null ? "" : organizationName.replace("'", "''");
        cmd = String.format(cmd, escapedName);

        ResultSet rs = getDataController().select(cmd);
        try {
            while (rs.next()){
                OrganizationListItem organizationItem = new OrganizationListItem();
                organizationItem.OrganizationName = rs.getString("ORGANIZATION_NAME");
                organizationItem.OrganizationId = rs.getInt("ORGANIZATION_ID");
                organizationItem.ParentId = rs.getInt("PARENT_ID");
                organizationList.add(organizationItem);
            }
            rs.close();
        } catch (SQLException ex) {
            // On a SQL error the list keeps whatever rows were read before the failure, and the
            // error is only logged.
            Logger.getLogger(OrganizationPicker.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    private OrganizationListItem selectedOrganization;

    public OrganizationListItem getSelectedOrganization() {
        return selectedOrganization;
    }

    public void setSelectedOrganization(OrganizationListItem organizationItem) {
        this.selectedOrganization = organizationItem;
    }


    @Override
    public String getTitle() {
        return getSentence("組織のピックアップ");
    }

    @Override
    public void initializeMenu() {

    }
}
