/*
 * Wraps a generic Selecter so the user can search organizations by name and pick one, with the
 * subclass choosing through getMode whether companies, sections or both are offered. drawContent
 * prepares an Organization table wrapper that returns only the ID and name columns. The Selecter
 * asks back through getSelectSentence for its query each time it searches. A pick records the
 * organization ID in a model and forwards the record to the abstract onSelected. For users holding
 * the MANAGEMENT_USER or USER role in company mode, their own company is selected and locked at
 * once and onSelectAndLocked is called.
 */
package org.torverio.admin.organization;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.admin.organization.data.Organization;
import org.torverio.components.Selecter;
import org.torverio.components.tableview.Record;
import org.torverio.datawrapper.TorverioDatabaseException;

public abstract class OrganizationSelecter extends TorverioContentHolder{


    public final static int MODE_COMPANY_ONLY = 0;
    public final static int MODE_ORGAN_ONLY = 1;
    public final static int MODE_ALL = 2;
    /**
     * A parent ID of -1 means no parent filter in the section query, and the same value marks the
     * organization ID as not yet chosen.
     */
    public final static int INITIAL_PARENT_ID = -1;
    
    private Selecter selecter;
    private int  currentParentId = INITIAL_PARENT_ID;
    /**
     * Created in drawContent, so setCurrentOrganizationId and getSelectedOrganizationId need
     * drawContent to have run first.
     */
    private Model<Integer> currentOrganizationId;

    
    private Organization organization;
    
    

    public OrganizationSelecter(String id,TorverioPage page) {
        super(id,page);
        
    }
    
    @Override
    public void drawContent(){
        currentOrganizationId = new Model<>(INITIAL_PARENT_ID);
        organization = new Organization();
        organization.setJdbcSupplier(page);
        // Aliases follow the page language, and records handed to onSelected are keyed by these
        // aliases, so callers look fields up with aliases made the same way.
        organization.setAliasFromLogicalName(page.getLanguage());
        organization.unselectAllColumn();
        organization.OrganizationId.setSelectable(true);
        organization.OrganizationName.setSelectable(true);
        selecter = new Selecter("organizationSelecter",page){
            @Override
            public String getTitle() {
                return OrganizationSelecter.this.getTitle();
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {
                // The ID is stored before the subclass hook runs, so the hook can already read it
                // through getSelectedOrganizationId.
                currentOrganizationId.setObject(Integer.valueOf(record.getField(organization.OrganizationId.getAlias())));
                OrganizationSelecter.this.onSelected(target,record);
            }

            @Override
            protected String getSelectSentence() {
                return OrganizationSelecter.this.getSelectSentence();
            }
        };
        
        if(this.getCurrentRole().hasRole("MANAGEMENT_USER") || this.getCurrentRole().hasRole("USER")){
            if(getMode() == MODE_COMPANY_ONLY){
                int companyId = getCurrentUserCompany();
                try {
                    // The query is limited to the user's own company, and the name column's alias
                    // is passed along with it.
                    selecter.selectAndLock(
                            organization.getSelectSentence(
                                    organization.OrganizationId.sameValueOf(String.valueOf(companyId))),
                            organization.OrganizationName.getAlias()
                    );


                    // The ID is set before onSelectAndLocked so an overriding hook reads the
                    // locked company.
                    setCurrentOrganizationId(companyId);
                    onSelectAndLocked();
                } catch (TorverioDatabaseException ex) {
                    Logger.getLogger(SectionEdit.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }



        add(selecter);
    }

    public void setCurrentOrganizationId(int value) {
        currentOrganizationId.setObject(value);
    }

    public int getSelectedOrganizationId() {
        return currentOrganizationId.getObject();
    }

    /**
     * 要素が選択されたときのイベントフック。
     * ｔａｒｇｅｔ.ａｄｄ(Ｓｅｌｅｃｔｅｒ)
     * が必要。
     * 
     * @param target
     * @param record 
     */
    abstract public void onSelected(AjaxRequestTarget target,Record record);
    
    abstract public int getMode();

    public void select(AjaxRequestTarget target) {
        selecter.select(target);
    }

    /**
     * Takes effect only at the next query the Selecter builds, so callers run select afterwards to
     * refresh the list.
     */
    public void setParentId(int id){
        this.currentParentId = id;
    }

    public void setSearchText(String text){
        selecter.setSearchText(text);
    }

    public String getSearchText(){
        return selecter.getSearchText();
    }

    public boolean isAutoSelection(){
        return selecter.isAutoSelection();
    }

    public void setAutoSelection(boolean selection){
        selecter.setAutoSelection(selection);
    }

    private String getSelectSentence(){
        String rvalue = "";
        try {

            String searchValue = selecter.getSearchText();

            switch (getMode()) {
                // Companies are the rows whose parent is themselves; with a search text of Sales
                // the name filter becomes like %Sales%.
                case MODE_COMPANY_ONLY ->  rvalue = organization.getSelectSentence(
                        organization.OrganizationId.setSelectable(true),
                        organization.OrganizationName.like("%" + searchValue + "%").setSelectable(true),
                        organization.ParentId.sameValueOf(organization.OrganizationId)
                );
                case MODE_ORGAN_ONLY -> {
                    // Without a parent set through setParentId every section is offered; with one,
                    // only sections under that company, still excluding the company row itself.
                    if (currentParentId == INITIAL_PARENT_ID) {
                        rvalue = organization.getSelectSentence(
                                organization.OrganizationId.setSelectable(true),
                                organization.OrganizationName.like("%" + searchValue + "%").setSelectable(true),
                                organization.ParentId.differentValueOf(organization.OrganizationId)
                        );
                    } else {
                        rvalue = organization.getSelectSentence(
                                organization.OrganizationId.setSelectable(true),
                                organization.OrganizationName.like("%" + searchValue + "%").setSelectable(true),
                                organization.ParentId.sameValueOf(currentParentId),
                                organization.ParentId.differentValueOf(organization.OrganizationId)
                        );
                    }
                }
                case MODE_ALL -> rvalue = organization.getSelectSentence(
                        organization.OrganizationId.setSelectable(true),
                        organization.OrganizationName.like("%" + searchValue + "%").setSelectable(true)
                );
                // Any other mode returns an empty sentence, as does a database error.
                default -> {
                }
            }


        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(OrganizationSelecter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }

    public void onSelectAndLocked(){}
    
    
    
    

    
    
    
}
