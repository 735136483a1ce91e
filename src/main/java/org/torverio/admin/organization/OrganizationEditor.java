/*
 * Abstract holder that wraps a RecordEditor over a single Organization table. drawContent builds
 * the table, gives visible type 0 to the id, stamp, modification-date and parent columns and type
 * 2 to Disable, and wires the editor so that each update first stamps Mdate and then calls
 * onPostUpdate. onPostUpdate reloads the saved row by name, rewrites a parent of -1 to the row's
 * own id, and reselects that row. Owners drive the editor through loadOrganization and
 * setColumnValue, and subclasses supply the submit hook.
 */
package org.torverio.admin.organization;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.admin.organization.data.Organization;
import org.torverio.components.RecordEditor;
import org.torverio.datawrapper.Table;
import org.joda.time.LocalDateTime;

public abstract class OrganizationEditor extends TorverioContentHolder {

    private Organization organization;
    private RecordEditor recordEditor;

    public OrganizationEditor(String id, TorverioPage page) {
        super(id, page);
        // Lets owners re-render this whole holder through Ajax, as CompanyEdit and onPostUpdate
        // do.
        setOutputMarkupId(true);
        

    }

    @Override
    public void drawContent() {
        Organization newOrganization = new Organization();
        newOrganization.setJdbcSupplier(page);
        // Kept so that loadOrganization builds its id condition from the same table object the
        // editor uses.
        this.organization = newOrganization;

        newOrganization.setAliasFromLogicalName(page.getLanguage());

        newOrganization.OrganizationId.setVisibleType(0);
        newOrganization.Stamp.setVisibleType(0);
        newOrganization.Mdate.setVisibleType(0);
        newOrganization.Disable.setVisibleType(2);
        newOrganization.ParentId.setVisibleType(0);

        recordEditor = new RecordEditor("recordEditor", page, newOrganization) {
            @Override
            public String getTitle() {
                return getSentence("編集フォーム");
            }

            @Override
            public void prevUpdate(AjaxRequestTarget target, Table currentTable) {
                Organization currentOrganization = (Organization) currentTable;
                // LocalDateTime here is the Joda class. Its toString pattern gives text in
                // yyyy-MM-dd HH:mm:ss form, which Timestamp.valueOf parses, to whole seconds only.
                currentOrganization.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss")));
            }

            @Override
            public void postUpdate(AjaxRequestTarget target, Table currentTable) {
                OrganizationEditor.this.onPostUpdate(target, currentTable);
            }
        };
        add(recordEditor);

    }

    public void onPostUpdate(AjaxRequestTarget target, Table currentTable) {
        Organization currentOrganization = (Organization) currentTable;
        // Looks the row up by name, because the id of a new row is not known at this point. If
        // several rows share the name, only the first one returned is used.
        ResultSet rs = currentOrganization.select(
                currentOrganization.OrganizationName.sameValueOf(currentOrganization.OrganizationName.getValue()));
        try (rs) {
            if (rs.next()) {
                // A ParentId of -1 marks a top-level row, and here it is rewritten to the row's
                // own id. For example, a row with id 7 and parent -1 gets OrganizationId 7 and
                // ParentId 7 before the merge.
                if (rs.getInt(currentOrganization.ParentId.getName()) == -1) {
                    currentOrganization.OrganizationId.setValue(rs.getInt(currentOrganization.OrganizationId.getName()));
                    currentOrganization.ParentId.setValue(rs.getInt(currentOrganization.OrganizationId.getName()));
                    currentOrganization.merge();
                }
                // Reselects by the stored id so the editor shows the row as it was saved, then
                // re-renders the holder.
                recordEditor.select(currentOrganization.OrganizationId.sameValueOf(rs.getString(currentOrganization.OrganizationId.getName())));
                target.add(OrganizationEditor.this);
            }
        } catch (SQLException ex) {
            Logger.getLogger(OrganizationEditor.class.getName()).log(Level.SEVERE, null, ex);
            // The message is added to this component's feedback messages.
            error(getSentence("保存した組織を読み直せませんでした。"));
        }
    }

    public void clear() {
        recordEditor.clear();
        // Also clears the feedback messages held on the session, not only the editor's fields.
        getSession().getFeedbackMessages().clear();
    }
    public abstract void onOrganizationEditorSubmit(AjaxRequestTarget target, Form form);

    @Override
    public String getTitle() {
        return getSentence("企業情報編集");
    }

    @Override
    public void initializeMenu() {
    }

    public void loadOrganization(int orgId) {
        // The id is passed as text to sameValueOf, the same way onPostUpdate builds its id
        // condition.
        recordEditor.select(organization.OrganizationId.sameValueOf(String.valueOf(orgId)));
    }

    public RecordEditor getRecordEditor() {
        return recordEditor;
    }

    public void setColumnValue(String columnName, Object value) {
        recordEditor.setColumnValue(columnName, value);
    }

}
