/*
 * Shows the signed-in account name and a login or logout icon link in a panel. drawContent builds
 * every component and reads the session's user id once to choose which icon shows. A blank id
 * leaves the default caption and shows the login icon. A non-blank id shows the account name and
 * the logout icon. Each link sends the browser to the Login or Logout page.
 */
package org.torverio.admin.users;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;
import org.torverio.TorverioSession;
import org.torverio.login.Login;
import org.torverio.login.Logout;

public class UserPanel extends TorverioContentHolder {

    private Image humanIcon;
    private Image adminIcon;
    private Image logoutIcon;
    private AjaxLink logoutLink;
    private Image loginIcon;
    private AjaxLink loginLink;
    private Label userName;

    public UserPanel(String id,TorverioPage page) {
        super(id,page);
    }

    @Override
    public void drawContent() {
        humanIcon = new Image("humanIcon",this.page.getThemeReference("human.png"));
        add(humanIcon);

        logoutLink = new AjaxLink("logoutLink",Model.of("")){
            @Override
            public void onClick(AjaxRequestTarget art) {
                onLogoutLinkClicked(art);
            }
            
        };
        add(logoutLink);
        logoutIcon = new Image("logoutIcon",this.page.getThemeReference("logout.png"));
        // Keeps a placeholder tag when the icon is hidden, so an Ajax response can later show it
        // in place.
        logoutIcon.setOutputMarkupPlaceholderTag(true);
        logoutLink.add(logoutIcon);
        
        
        // Both links are always added and visible; only the icons inside them are switched, so a
        // logged-in user still has an (empty) login link in the markup.
        loginLink = new AjaxLink("loginLink",Model.of("")){
            @Override
            public void onClick(AjaxRequestTarget art) {
                onLoginLinkClicked(art);
            }
        };
        add(loginLink);
        loginIcon = new Image("loginIcon",this.page.getThemeReference("login.png"));
        loginIcon.setOutputMarkupPlaceholderTag(true);
        loginLink.add(loginIcon);
        
        this.userName = new Label("userName",Model.of(getSentence("未ログイン")));
        add(userName);
        TorverioSession session = (TorverioSession)getSession();
        // The id is trimmed first, so an id of only spaces such as "  " has length 0 and counts as
        // logged out.
        if(session.getUserId().trim().length() > 0){
            String userAccount = session.getUserAccount();
            userName.setDefaultModelObject(userAccount);
            loginIcon.setVisible(false);
            logoutIcon.setVisible(true);
            
            
        }else{
            loginIcon.setVisible(true);
            logoutIcon.setVisible(false);
        }

    }

    @Override
    public String getTitle() {
        return getSentence("ユーザーコントロール");
    }

    /**
     * Setting a page class as the response turns the Ajax click into a full page navigation; the
     * target is not used.
     */
    private void onLoginLinkClicked(AjaxRequestTarget target){
        setResponsePage(Login.class);
    }
    private void onLogoutLinkClicked(AjaxRequestTarget target){
        setResponsePage(Logout.class);
    }
}
