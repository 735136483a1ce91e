/*
 * Builds a section with a company selector and a user selector that share state through a content
 * attribute. drawContent creates the Organization, User and OrganizationUserLink wrappers and
 * binds them to the page before either selector runs a query. Choosing a company stores its id on
 * the company selector under the OrganizationId column name. The user selector reads that same
 * attribute back to limit its query to that company's users. On page load, a role without ADMIN
 * triggers the company selector's select automatically.
 */
package org.torverio.plugin.employee;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.OrganizationSelecter;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.components.Selecter;
import org.torverio.components.tableview.Record;
import org.torverio.datawrapper.TorverioDatabaseException;

public class EmployeeEditor extends TorverioSection{
    Organization company;
    User user;
    OrganizationUserLink organizationUserLink;
    private OrganizationSelecter companySelecter;
    private Selecter userSelecter;
    public EmployeeEditor(String id,TorverioPage page){
        super(id,page);
    }
    @Override
    public void drawContent() {
        company = new Organization();
        user = new User();
        organizationUserLink = new OrganizationUserLink();
        // The wrappers are bound here, ahead of the selectors below, because the selectors' query
        // and callback code uses them.
        page.bindJdbc(company, user,organizationUserLink);
        
        
        companySelecter = new OrganizationSelecter("companySelecter", page){
            
            @Override
            public String getTitle(){
                return getSentence("会社選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record){
                String companyName = record.getField(company.OrganizationName);
                // The attribute key is the column name; the user selector's getSelectSentence
                // reads the same key from companySelecter, so this value becomes its organization
                // filter.
                setTorverioContentAttribute(company.OrganizationId.getName(), getSelectedOrganizationId());
                setSearchText(companyName);
                target.add(this);
            }
            
            @Override
            public int getMode(){
                return 0;
            }

            @Override
            public void onSelectAndLocked(){
                // Same key as in onSelected, here stored with +"" so the value is kept as a
                // string.
                setTorverioContentAttribute(company.OrganizationId.getName(), getSelectedOrganizationId()+"");
            }
        };
        companySelecter.setOutputMarkupId(true);
        add(companySelecter);
        
        userSelecter = new Selecter("userSelecter", page){
            
            @Override
            public String getTitle(){
                return getSentence("ユーザー選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record){
            }
            
            @Override
            protected String getSelectSentence(){
                // Clears column selections left by an earlier query, so only the columns flagged
                // selectable in the call below go into the statement.
                organizationUserLink.unselectAllColumn();
                user.unselectAllColumn();
                String rvalue="";
                
                try{
                    // Selects UserId and UserAccount; the account is matched with the search text
                    // wrapped in %, so "tan" becomes "%tan%". Rows are limited to the stored
                    // company id and ordered by UserId.
                    rvalue=user.getSelectSentence(user.UserId.setSelectable(true),
                            user.UserAccount.like("%" + getSearchText() + "%").setSelectable(true),
                            organizationUserLink.OrganizationId.sameValueOf(String.valueOf(companySelecter.getTorverioContentAttribute(company.OrganizationId.getName()))),
                            user.UserId.asc()
                    );
                    
                }catch(TorverioDatabaseException ex){
                    // On failure the empty string from above is returned as the statement.
                    Logger.getLogger(EmployeeEditor.class.getName()).log(Level.SEVERE,null,ex);
                }
                return rvalue;
                
            }
        
        };
        userSelecter.setOutputMarkupId(true);
        add(userSelecter);
        
        page.add(new AjaxEventBehavior("onload") {
            
            @Override
            protected void onEvent(AjaxRequestTarget target){
        // Users whose role lacks ADMIN do not start with a free choice: the company selector is
        // selected for them and redrawn.
        if(!getCurrentRole().hasRole("ADMIN")){
        companySelecter.select(target);
        target.add(companySelecter);
        }
            }
        });
    }

    @Override
    public String getTitle() {
        return getSentence("従業者情報");
    }
}
