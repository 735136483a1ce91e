/*
 * Lets an administrator move users into or out of a company. The company selector works in company
 * mode, and its chosen ID is kept in selectedOrganizationId. The InOutSelecter lists on the left
 * the users whose link row points at that company and on the right those whose link row points at
 * -1. Clicking a left entry rewrites that user's link to -1, clicking a right entry rewrites it
 * from -1 to the company, and both then refresh the two lists. Membership is moved here only by
 * updating existing link rows, so a user without such a row appears on neither side.
 */
package org.torverio.admin.organization;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.components.InOutSelecter;
import org.torverio.components.tableview.Record;
import org.torverio.datawrapper.TorverioDatabaseException;

public class OrganizationUserLinkEdit extends TorverioSection {

    /**
     * Rows shown per page in each list of the member selector.
     */
    private static final int ITEM_PER_PAGE =10;
    
    private Organization organization;
    /**
     * Stays -1 until a company is picked or locked; addMember and purgeMember use it as the
     * company side of their updates.
     */
    private int selectedOrganizationId;

    private OrganizationSelecter companySelecter;
    private InOutSelecter companyUserLinkSelecter;


    private User user;
    private OrganizationUserLink organizationUserLink;

    public OrganizationUserLinkEdit(String id, TorverioPage page) {
        super(id,page);
    }

    @Override
    public void drawContent() {
        selectedOrganizationId = -1;
        organization = new Organization();
        organization.OrganizationId.setAlias("ID");
        organization.OrganizationName.setAlias("名称");
        organization.setJdbcSupplier(page);
        companySelecter = new OrganizationSelecter("companySelecter",page) {
            @Override
            public String getTitle() {
                return OrganizationUserLinkEdit.this.getSentence("会社選択");
            }

            @Override
            public void onSelected(AjaxRequestTarget target, Record record) {
                OrganizationUserLinkEdit.this.onCompanySelected(target,record);
            }

            @Override
            public int getMode() {
                return MODE_COMPANY_ONLY;
            }

            @Override
            public void onSelectAndLocked() {
                // For users whose company is locked when drawn, this hook is where the company ID
                // is captured, since the lock path calls it instead of onSelected.
                selectedOrganizationId = getSelectedOrganizationId();
            }
        };
        add(companySelecter);

        
        
        
        organizationUserLink = new OrganizationUserLink();

        
        user  = new User();
        user.setJdbcSupplier(page);
        user.setAliasFromLogicalName(page.getLanguage());
        
        companyUserLinkSelecter = new InOutSelecter("companyUserLinkSelecter",page) {
            
            @Override
            public String getSelectSentenceOfLeft(String searchText) {
                String rvalue = "";
                // A search text of ab becomes the pattern %ab%.
                searchText = String.format("%%%s%%", searchText);
                // The user wrapper is shared by both list queries, so all columns are reset before
                // this query marks its own.
                user.unselectAllColumn();
                try {
                    user.unselectAllColumn();
                    // The link's organization column serves only as a filter and is not returned;
                    // reading the company ID from the selector keeps the left list in step with
                    // the current pick.
                    rvalue = user.getSelectSentence(
                            user.UserId.setSelectable(true),
                            user.UserAccount.like(searchText).setSelectable(true),
                            organizationUserLink.OrganizationId.sameValueOf(String.valueOf(companySelecter.getSelectedOrganizationId())).setSelectable(false),
                            user.UserId.asc()
                    );
                    
                } catch (TorverioDatabaseException ex) {
                    Logger.getLogger(OrganizationUserLinkEdit.class.getName()).log(Level.SEVERE, null, ex);
                }
                return rvalue; 
            }

            @Override
            public String getSelectSentenceOfRight(String searchText) {
                String rvalue="";
                searchText = String.format("%%%s%%", searchText);
                user.unselectAllColumn();
                try {
                    user.unselectAllColumn();
                    // Users whose link row holds -1 count as belonging to no company and form the
                    // candidates on the right.
                    rvalue = user.getSelectSentence(
                            user.UserId.setSelectable(true),
                            user.UserAccount.like(searchText).setSelectable(true),
                            organizationUserLink.OrganizationId.sameValueOf("-1").setSelectable(false),
                            user.UserId.asc()
                    );
                } catch (TorverioDatabaseException ex) {
                    Logger.getLogger(OrganizationUserLinkEdit.class.getName()).log(Level.SEVERE, null, ex);
                }
                return rvalue;
                
            }

            @Override
            public void onLeftSelected(AjaxRequestTarget target, Record selected) {
                //所属メンバー削除
                OrganizationUserLinkEdit.this.purgeMember(target,selected);
            }

            @Override
            public void onRightSelected(AjaxRequestTarget target, Record selected) {
                OrganizationUserLinkEdit.this.addMember(target,selected);
            }

            @Override
            public void onSearchFieldChanged(AjaxRequestTarget target) {
                
                // Both lists are queried again and the whole selector is repainted so the new
                // search text applies to each side.
                select(target);
                target.add(this);
                
            }
            
            
        };
        companyUserLinkSelecter.setItemCountPerPage(ITEM_PER_PAGE);
        companyUserLinkSelecter.setOutputMarkupId(true);
        companyUserLinkSelecter.setCaption(getSentence("メンバーの登録/解除"));
        companyUserLinkSelecter.setLeftCaption(getSentence("登録済みメンバー"));
        companyUserLinkSelecter.setRightCaption(getSentence("未登録メンバー"));
        
        add(companyUserLinkSelecter);
    }

    @Override
    public String getTitle() {
        return getSentence("会社メンバーの編集");
    }

    
    private void addMember(AjaxRequestTarget target, Record selected) {
        String userId = selected.getField(this.user.UserId.getAlias());
        organizationUserLink.setJdbcSupplier(page);
        // Values left from an earlier add or purge are cleared so only the fields set below go
        // into the update.
        organizationUserLink.clearValues();
        organizationUserLink.OrganizationId.setValue(selectedOrganizationId);
        organizationUserLink.UserId.setValue(Integer.valueOf(userId));
        organizationUserLink.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));
        try {
            // Only a row still at -1 for this user changes; for company 7 and user 42 it is set to
            // 7. If no company is chosen yet, -1 is written over -1 and nothing moves.
            organizationUserLink.update(organizationUserLink.OrganizationId.sameValueOf("-1"),organizationUserLink.UserId.sameValueOf(userId));
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(OrganizationUserLinkEdit.class.getName()).log(Level.SEVERE, null, ex);
        }
        companyUserLinkSelecter.select(target);
    }

    private void onCompanySelected(AjaxRequestTarget target, Record record) {
        
        selectedOrganizationId = companySelecter.getSelectedOrganizationId();
        // A wildcard search text keeps an earlier search from narrowing the lists when they are
        // refilled for the new company.
        companyUserLinkSelecter.setSearchText("%");
        companyUserLinkSelecter.select(target);
        target.add(companyUserLinkSelecter);

    }


    private void purgeMember(AjaxRequestTarget target, Record selected) {
        String userId = selected.getField(this.user.UserId.getAlias());
        organizationUserLink.setJdbcSupplier(page);
        organizationUserLink.clearValues();
        organizationUserLink.OrganizationId.setValue(-1);
        organizationUserLink.UserId.setValue(Integer.valueOf(userId));
        organizationUserLink.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));
        try {
            // The reverse of addMember: for company 7 and user 42 the row at 7 is set back to -1,
            // returning the user to the right list.
            organizationUserLink.update(organizationUserLink.OrganizationId.sameValueOf(String.valueOf(selectedOrganizationId)),organizationUserLink.UserId.sameValueOf(userId));
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(OrganizationUserLinkEdit.class.getName()).log(Level.SEVERE, null, ex);
        }

        companyUserLinkSelecter.select(target);
    }


}
