/*
 * Shows an editable block of HTML text and a title, stored per page class and section class in a
 * Content table. drawContent makes sure the table exists, loads the text or inserts a default row,
 * builds a read-only label plus a hidden edit form with a TinyMCE editor, and hides the edit link
 * from users without the admin or management role. The link switches on edit mode; submitting the
 * form calls updateDescription, which writes text, title, time and author back and returns to view
 * mode. getTitle reads the stored title from the database on each call.
 */
package org.torverio.content;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.authroles.authorization.strategies.role.Roles;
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
import org.torverio.content.data.Content;
import org.torverio.datawrapper.Column;

import wicket.contrib.tinymce4.TinyMceBehavior;
import wicket.contrib.tinymce4.ajax.TinyMceAjaxButton;

/**
 * データベースのレコードとして表示するテキストのコンテントビューコンポーネントです。
 * 表示されるテキストはページとセクションごとにレコードとしてデータベースに格納されます。
 * 更新時にはページの情報やセクションの情報ばかりでなく、mdateも記録します。
 */
public class ContentView extends TorverioSection {

    private Content content;

    private Label description;

    private AjaxLink editLink;

    private Form editForm;

    private TextField<String> titleEditor;

    private TextArea<String> richTextEditor;

    private TinyMceAjaxButton update;

    private FeedbackPanel feedback;

    /**
     * Holds the page's canonical class name, which together with SectionClassName keys the stored
     * row; drawContent and getTitle both set it.
     */
    private Model<String> PageClassName;

    private Model<String> SectionClassName;

    public ContentView(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {

        setOutputMarkupId(true);

        // 編集リンク
        editLink = new AjaxLink("editLink", Model.of(getSentence("説明の編集"))) {
            @Override
            public void onClick(AjaxRequestTarget art) {
                setEditMode(true);
                art.add(ContentView.this);
            }
        };
        editLink.setBody(editLink.getDefaultModel());
        add(editLink);

        PageClassName = new Model<>();
        SectionClassName = new Model<>();

        content = new Content();
        // Creates or alters the Content table through the page before any query runs.
        content.alterOrCreateTable(page);

        PageClassName.setObject( page.getClass().getCanonicalName() );
        SectionClassName.setObject(getClass().getCanonicalName());
               
        /* 
         * ContentテーブルをPageとSectionで検索します。
         * ヒットすればTitleとDescriptionを取り出します。なければ、
         * デフォルトのTitleとDescriptionで新規のレコードとして追加します。
         */
        String title = "title";        
        String descr = "説明はまだ書かれていません。";
        // The query below selects Title and Description and filters on Page and Section for this
        // page and section.
        content.unselectAllColumn();
        try (ResultSet rs = content.select(content.Title.setSelectable(true), 
                    content.Description.setSelectable(true), 
                    content.Page.sameValueOf(PageClassName.getObject()), 
                    content.Section.sameValueOf(SectionClassName.getObject()))) {
            
            // A null ResultSet skips both reading and inserting, so the defaults are shown without
            // any stored row.
            if (rs != null) {
                if (rs.next()) {
                    descr = content.Description.of(rs);
                    title = content.Title.of(rs);
                } else {
                    // The first visit stores a row with the default title and text, with
                    // UNKNOWN_USER_ID as author.
                    content.insert(
                            content.Page.setValue(PageClassName.getObject()), 
                            content.Section.setValue(SectionClassName.getObject()), 
                            content.AuthorId.setValue(UNKNOWN_USER_ID), 
                            content.Title.setValue(title), 
                            content.Description.setValue(descr));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(ContentView.class.getName()).log(Level.SEVERE, null, ex);
        }

        description = new Label("description", Model.of(getSentence(descr)));
        // Escaping is off so the HTML saved from the rich text editor renders as markup.
        description.setEscapeModelStrings(false);
        description.setOutputMarkupId(true);
        // Placeholder tags let Ajax updates show this label again after setEditMode has hidden it.
        description.setOutputMarkupPlaceholderTag(true);
        add(description);

        // 編集を受け付けるフォーム
        editForm = new Form("editForm");
        editForm.setOutputMarkupId(true);
        editForm.setOutputMarkupPlaceholderTag(true);

        // The initial title comes from getTitle, which queries the database again and relies on
        // the two class-name models set above.
        titleEditor = new TextField<>("titleEditor", Model.of(getSentence(getTitle())));
        titleEditor.setDefaultModelObject(getSentence(getTitle()));
        titleEditor.setOutputMarkupId(true);
        titleEditor.setOutputMarkupPlaceholderTag(true);
        titleEditor.setVisible(false);
        editForm.add(titleEditor);

        update = new TinyMceAjaxButton("update") {
            @Override
            protected void onSubmit(AjaxRequestTarget ajaxrt, Form form) {
                updateDescription(ajaxrt);
            }
        };
        update.setDefaultModel(Model.of(getSentence("更新")));
        update.setOutputMarkupId(true);
        update.setOutputMarkupPlaceholderTag(true);
        update.setVisible(false);
        editForm.add(update);

        // The editor starts with the stored text as it is, while the label shows it passed through
        // getSentence.
        richTextEditor = new TextArea<>("richTextEditor", Model.of(descr));
        richTextEditor.add(new TinyMceBehavior());

        richTextEditor.setOutputMarkupId(true);
        richTextEditor.setOutputMarkupPlaceholderTag(true);
        richTextEditor.setVisible(false);
        editForm.add(richTextEditor);
        add(editForm);

        feedback = new FeedbackPanel("feedback");
        add(feedback);
        
        /*
         * ロールに応じて編集リンクのアクセスコントロールを行います。
         * ログインしたユーザがADMINまたはMANAGEMENT_USERのロールを持たない場合、
         * 編集リンクは表示されません。
         */
        TorverioSession session = (TorverioSession) getSession();
        TorverioRoles roles = (TorverioRoles) session.getRoles();
        // With no roles at all the link is hidden as well.
        if(roles == null){
            editLink.setVisible(false);
        }else if (!roles.hasAnyRole(new Roles(new String[]{Roles.ADMIN, TorverioRoles.MANAGEMENT_USER}))) {
            editLink.setVisible(false);
        }
        
        // Starts in view mode: editor, button and title field hidden, text label shown.
        setEditMode(false);
    }

    /**
     * データを更新します
     *
     * @param target
     */
    public void updateDescription(AjaxRequestTarget target) {
        String descriptionText;
        
        TorverioSession session = (TorverioSession) getSession();
        // The session user id must parse as an integer; otherwise Integer.valueOf throws and
        // nothing is saved.
        int uid = Integer.valueOf(session.getUserId());
        
        descriptionText = richTextEditor.getModelObject();
        // Strips every line feed and carriage return, so "a\r\nb" becomes "ab"; one replace
        // already removes all occurrences, so each loop body runs at most once.
        while (descriptionText.contains("\n")) {
            descriptionText = descriptionText.replace("\n", "");
        }
        while (descriptionText.contains("\r")) {
            descriptionText = descriptionText.replace("\r", "");
        }

        // タイトルを取り出します
        String titleText = titleEditor.getModelObject();
        
        // データベースを更新します。
        content.merge(content.Mdate.setValue(Column.getCurrentTimestamp()), 
                content.Description.setValue(descriptionText), 
                content.Title.setValue(titleText), 
                content.Page.setValue(PageClassName.getObject()), 
                content.Section.setValue(SectionClassName.getObject()), 
                content.AuthorId.setValue(uid));

        // The label gets the saved text directly, without getSentence, unlike its first rendering.
        description.setDefaultModelObject(descriptionText);
        // sectionTitle is inherited from the section base and shows the new title at once, without
        // another query.
        sectionTitle.setDefaultModelObject(titleText);

        setEditMode(false);
        // Each toggled component is added to the Ajax response so its new visibility reaches the
        // browser.
        target.add(description);
        target.add(update);
        target.add(richTextEditor);
        target.add(editForm);
        target.add(titleEditor);
        target.add(sectionTitle);
    }

    /**
     * Edit mode shows editor, button and title field and hides the label; view mode reverses that.
     * The edit link and feedback panel are left as they are.
     */
    public void setEditMode(boolean mode) {
        if (mode) {
            richTextEditor.setVisible(true);
            update.setVisible(true);
            titleEditor.setVisible(true);
            description.setVisible(false);
        } else {
            richTextEditor.setVisible(false);
            update.setVisible(false);
            description.setVisible(true);
            titleEditor.setVisible(false);
        }
    }

    @Override
    public String getTitle() {
        String rvalue = "";
        // Without a page there is nothing to look up, so the title is empty.
        if (page == null) {
            return "";
        }
        // The Content helper may not exist yet; it is created here and pointed at the page's JDBC
        // source on every call.
        if (content == null) {
            content = new Content();
        }
        
        content.setJdbcSupplier(page);
        // PageClassName and SectionClassName must already exist; drawContent creates them before
        // its own first call to getTitle.
        PageClassName.setObject( page.getClass().getCanonicalName() );
        SectionClassName.setObject(getClass().getCanonicalName());
        
        try (ResultSet rs = content.select(content.Page.sameValueOf(PageClassName.getObject()), 
                content.Section.sameValueOf(SectionClassName.getObject()))) {
            if (rs.next()) {
                rvalue = content.Title.of(rs);
            } else {
                rvalue = "";
            }
        } catch (SQLException ex) {
            Logger.getLogger(ContentView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // With no matching row, or after a logged SQLException, the empty title is what goes
        // through getSentence.
        return getSentence(rvalue);
    }
}
