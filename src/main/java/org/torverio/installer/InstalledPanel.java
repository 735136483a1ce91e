/*
 * Completion section for the installer: it draws a one-button form whose submit moves to the login
 * page, and titles itself through getSentence.
 */
package org.torverio.installer;

import org.apache.wicket.RestartResponseException;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.login.Login;

public class InstalledPanel extends TorverioSection {

    private Form frmInstalled;
    private Button btnSubmit;

    public InstalledPanel(String id, TorverioPage page) {
        super(id, page);
    }


    @Override
    public void drawContent() {
        frmInstalled = new Form("frmInstalled");
        btnSubmit = new Button("btnSubmit") {
            @Override
            public void onSubmit() {
                // Throwing RestartResponseException abandons the current response so Wicket
                // renders Login instead.
                throw new RestartResponseException(Login.class);

            }
        };
        frmInstalled.add(btnSubmit);
        add(frmInstalled);

    }

    @Override
    public String getTitle() {
        return getSentence("インストール完了");
    }

}
