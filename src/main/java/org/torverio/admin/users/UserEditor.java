/*
 * Wicket page that limits who may open it and supplies its title, leaving all other page behaviour
 * to TorverioPage.
 */
package org.torverio.admin.users;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;

/**
 * Wicket allows this page to be created when the signed-in user holds any one of these three
 * roles.
 */
@AuthorizeInstantiation({"SYSTEM","ADMIN","MANAGEMENT_USER"})
public class UserEditor extends TorverioPage {
    
    public UserEditor(final PageParameters parameters) {
        super(parameters);
    }

    @Override
    public String getPageTitle() {
        return getSentence("\u30e6\u30fc\u30b6\u30fc\u7de8\u96c6");
    }
}
