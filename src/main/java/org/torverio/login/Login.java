/*
 * Sign-in page that installs the login panel as the session's section when it is first set up, and
 * takes its title from getSentence.
 */
package org.torverio.login;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;

/**
 * Sign-in page: its section is the LoginPanel.
 */
public class Login extends TorverioPage {

    public Login(PageParameters parameters) {
        super(parameters);
    }

    @Override
    protected void defineInitialSection(TorverioSession session) {
        session.setSectionClass(LoginPanel.class);
    }

    @Override
    public String getPageTitle() {
        return getSentence("ログイン");
    }
}
