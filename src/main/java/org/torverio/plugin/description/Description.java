/*
 * Shows an editable description and title for the page holding this section, both stored as
 * DescriptionData rows keyed by the page class's simple name. drawContent builds the preview
 * label, a hidden TinyMCE editor form and an edit link shown only to admins. It loads the
 * description row, or inserts a placeholder one; getTitle does the same for the title row. The
 * edit link switches to edit mode over Ajax, and the update button calls updateDescription, which
 * writes both rows and returns to preview. titleKey and descriptionKey must be filled by getTitle
 * and drawContent before updateDescription runs.
 */
package org.torverio.plugin.description;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioRoles;
import org.torverio.TorverioSection;
import org.torverio.TorverioSession;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Column;
import org.torverio.plugin.description.data.DescriptionData;

import wicket.contrib.tinymce4.TinyMceBehavior;
import wicket.contrib.tinymce4.ajax.TinyMceAjaxButton;

public class Description extends TorverioSection {

    /**
     * Shared by drawContent, getTitle and updateDescription; getTitle creates it itself when it
     * runs before drawContent.
     */
    private DescriptionData textData;
    private Label description;
    private AjaxLink editLink;
    private Form editForm;
    private TextField<String> titleEditor;
    private TextArea<String> richTextEditor;
    private TinyMceAjaxButton update;
    private FeedbackPanel feedback;
    /**
     * titleKey is filled by getTitle and descriptionKey by drawContent; updateDescription uses
     * both to pick the rows it updates.
     */
    private Model<String> titleKey;
    private Model<String> descriptionKey;

    public Description(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        // Needed so the Ajax handlers can add this whole section to the response and redraw it.
        this.setOutputMarkupId(true);
        titleKey = new Model<>();
        descriptionKey = new Model<>();
        this.editLink = new AjaxLink("editLink", Model.of(getSentence("説明の編集"))) {
            @Override
            public void onClick(AjaxRequestTarget art) {
                setEditMode(true);
                art.add(Description.this);
            }
        };
        this.editLink.setBody(this.editLink.getDefaultModel());
        this.add(editLink);
        this.textData = new DescriptionData();
        // Runs before any select or insert on textData below.
        this.textData.alterOrCreateTable(page);
        // The row key is the page class's simple name plus a suffix, e.g. a page class named Index
        // uses IndexDescription.
        String myKey = this.page.getPageClass().getSimpleName() + "Description";
        this.descriptionKey.setObject(myKey);
        /// Description Text
        String descr = "説明はまだ書かれていません。";
        // Selects only the Value column of the row with this key; if none exists, inserts one
        // holding the placeholder text so later updates have a row to change, and shows that text.
        try {
            this.textData.unselectAllColumn();
            ResultSet rs = this.textData.select(
                    this.textData.Value.setSelectable(true),
                    this.textData.TextKey.sameValueOf(myKey)
            );
            if (rs.next()) {
                descr = rs.getString(this.textData.Value.getName());
            } else { // Create New
                this.textData.insert(
                        this.textData.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now())),
                        this.textData.TextKey.setValue(myKey),
                        this.textData.Value.setValue(descr)
                );
            }
            rs.close();
        } catch (SQLException ex) {
            // On an SQLException the placeholder text is shown and the error is only logged.
            Logger.getLogger(Description.class.getName()).log(Level.SEVERE, null, ex);
        }
        /// Preview 
        this.description = new Label("description", Model.<String>of(getSentence(descr)));
        // Escaping is turned off so the HTML produced by the rich text editor renders as markup
        // rather than as literal text.
        this.description.setEscapeModelStrings(false);
        this.description.setOutputMarkupId(true);
        // Placeholder tags let these components start hidden and still be shown later by an Ajax
        // update, because Wicket needs an element in the page to replace.
        this.description.setOutputMarkupPlaceholderTag(true);
        this.add(description);
        /// Editor
        this.editForm = new Form("editForm");
        this.editForm.setOutputMarkupId(true);
        this.editForm.setOutputMarkupPlaceholderTag(true);
        //// Title Editor
        this.titleEditor = new TextField("titleEditor", Model.<String>of(getSentence(getTitle())));
        this.titleEditor.setDefaultModelObject(getSentence(getTitle()));
        this.titleEditor.setOutputMarkupId(true);
        this.titleEditor.setOutputMarkupPlaceholderTag(true);
        this.titleEditor.setVisible(false);
        this.editForm.add(titleEditor);
        //// Update Button
        this.update = new TinyMceAjaxButton("update") {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                updateDescription(target);
            }
        };
        this.update.setDefaultModel(Model.of(getSentence("更新")));
        this.update.setOutputMarkupId(true);
        this.update.setOutputMarkupPlaceholderTag(true);
        this.update.setVisible(false);
        this.editForm.add(update);
        //// Description Editor
        this.richTextEditor = new TextArea("richTextEditor", Model.<String>of(descr));
        this.richTextEditor.add(new TinyMceBehavior());
        this.richTextEditor.setOutputMarkupId(true);
        this.richTextEditor.setOutputMarkupPlaceholderTag(true);
        this.richTextEditor.setVisible(false);
        this.editForm.add(richTextEditor);
        this.add(editForm);
        /// Feedback
        this.feedback = new FeedbackPanel("feedback");
        this.add(feedback);
        /// Authentication (admin only)
        TorverioSession session = (TorverioSession) this.getSession();
        TorverioRoles roles = (TorverioRoles) session.getRoles();
        // The edit link stays visible only when the session has roles and they include ADMIN.
        if (roles == null) {
            this.editLink.setVisible(false);
        } else if (!roles.hasRole("ADMIN")) {
            this.editLink.setVisible(false);
        }
        // Starts in preview mode, with the editor, title field and update button hidden.
        this.setEditMode(false);
    }

    /**
     * Saves the edited description and title, then switches back to preview and redraws the
     * changed components. Line breaks are stripped before saving, e.g. "a\r\nb" is stored as "ab".
     * On a database error the message goes to the feedback panel, the section is redrawn and edit
     * mode stays on.
     */
    public void updateDescription(AjaxRequestTarget target) {
        String descriptionText = this.richTextEditor.getModelObject();
        while (descriptionText.contains("\n")) {
            descriptionText = descriptionText.replace("\n", "");
        }
        while (descriptionText.contains("\r")) {
            descriptionText = descriptionText.replace("\r", "");
        }
        String titleText = this.titleEditor.getModelObject();
        try {
            // The same textData columns serve both writes: Mdate and Value are set for the
            // description row, then Value is replaced by the title before the title row is
            // updated.
            this.textData.unselectAllColumn();
            this.textData.Mdate.setValue(Column.getCurrentTimestamp());
            this.textData.Value.setValue(descriptionText);
            this.textData.update(this.textData.TextKey.sameValueOf(this.descriptionKey.getObject()));
            this.textData.Value.setValue(titleText);
            this.textData.update(this.textData.TextKey.sameValueOf(this.titleKey.getObject()));
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(Description.class.getName()).log(Level.SEVERE, null, ex);
            this.feedback.error(getSentence("更新できませんでした。"));
            target.add(this);
            return;
        }
        // The preview label now shows the saved text directly, without getSentence.
        description.setDefaultModelObject(descriptionText);
        sectionTitle.setDefaultModelObject(titleText);
        this.setEditMode(false);
        target.add(this.description);
        target.add(this.update);
        target.add(this.richTextEditor);
        target.add(this.editForm);
        target.add(this.titleEditor);
        target.add(this.sectionTitle);
    }

    /* true: Edit Mode, false: Preview Mode */
    public void setEditMode(boolean mode) {
        // Changes visibility only; callers must add the components to an AjaxRequestTarget for the
        // change to reach the browser on an Ajax request.
        if (mode) {
            this.richTextEditor.setVisible(true);
            this.update.setVisible(true);
            this.titleEditor.setVisible(true);
            this.description.setVisible(false);
        } else {
            this.richTextEditor.setVisible(false);
            this.update.setVisible(false);
            this.description.setVisible(true);
            this.titleEditor.setVisible(false);
        }
    }

    /**
     * Returns an empty title while no page is set. Otherwise it creates textData and titleKey if
     * needed, passes the page to setJdbcSupplier and reads the row keyed by the page's simple
     * class name plus DescritpionTitle. When no row exists, it inserts one whose value is the key
     * itself, yet this call returns getSentence of an empty string. Later calls read the key back.
     */
    @Override
    public String getTitle() {
        if (this.page == null) {
            return "";
        }
        if (this.textData == null) {
            this.textData = new DescriptionData();
        }
        if (this.titleKey == null) {
            this.titleKey = new Model();
        }
        this.textData.setJdbcSupplier(this.page);
        String rvalue = "";
        String titleKey = this.page.getPageClass().getSimpleName() + "DescritpionTitle";
        this.titleKey.setObject(titleKey);
        try (
                ResultSet rs = this.textData.select(
                        this.textData.Value.setSelectable(true),
                        this.textData.TextKey.sameValueOf(titleKey)
                );) {
            if (rs.next()) {
                rvalue = rs.getString(this.textData.Value.getName());
            } else {
                // create new
                System.out.println("SECTION TITLE: " + titleKey);
                this.textData.insert(
                        this.textData.TextKey.setValue(titleKey),
                        this.textData.Value.setValue(titleKey)
                );
            }
        } catch (SQLException ex) {
            Logger.getLogger(Description.class.getName()).log(Level.SEVERE, null, ex);
        }
        return getSentence(rvalue);
    }
}
