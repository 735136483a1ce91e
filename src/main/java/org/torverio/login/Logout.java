package org.torverio.login;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.flow.RedirectToUrlException;

/**
 * Ends the session, with the roles and user that TorverioSession keeps, and sends the browser
 * home, where it gets a new session.
 */
public class Logout extends WebPage {

    public Logout() {
        getSession().invalidate();
        throw new RedirectToUrlException(urlFor(getApplication().getHomePage(), null).toString());
    }
}
