package org.torverio.components;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.PasswordCripter;
import org.torverio.datawrapper.Column;

/**
 * Builds a password entry with a confirm field and writes the first field's text into a bound
 * column on each change. The constructor creates both fields, then calls setBindedColumn, which
 * also clears both fields. That call has to come after the fields exist. The confirm field is only
 * displayed and is never written to the column here.
 */
public class ColumnBindedPassword extends TorverioContentHolder implements IColumnBindedComponent {

    private Column bindedColumn;
    private final AjaxPasswordTextField password;
    private final Label passwordConfirmCaption;
    private final AjaxPasswordTextField passwordConfirm;

    public ColumnBindedPassword(String id, Column column, TorverioPage page) {
        super(id, page);
        bindedColumn = column;
        String captionConfirm = this.page.getSentence("（確認）");

        this.password = new AjaxPasswordTextField("password", Model.of("")) {
            @Override
            protected void onChanged(AjaxRequestTarget target) {
                // The raw entered text is written to the column on every change event, without
                // passing through getEncriptedPassword.
                bindedColumn.setValue(getValue());
            }
        };
        add(password);
        this.passwordConfirmCaption = new Label("passwordConfirmCaption", Model.of(captionConfirm));
        add(passwordConfirmCaption);
        this.passwordConfirm = new AjaxPasswordTextField("passwordConfirm", Model.of(""));
        add(passwordConfirm);
        setBindedColumn(column);
    }

    @Override
    public void drawContent() {
    }

    @Override
    public Column getBindedColumn() {
        return this.bindedColumn;
    }

    @Override
    public final void setBindedColumn(Column column) {
        this.bindedColumn = column;
        this.password.setModelObject("");
        this.passwordConfirm.setModelObject("");
    }

    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * Delegates entirely to PasswordCripter with the account and password; nothing in this class
     * calls it.
     */
    public String getEncriptedPassword(String userAccount, String password) {
        return PasswordCripter.get(userAccount, password);
    }

    @Override
    public Object getModelObject() {
        return this.password.getModelObject();
    }

    @Override
    public String getTitle() {
        return getSentence("");
    }

    @Override
    public void initializeMenu() {
    }
}
