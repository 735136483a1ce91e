/*
 * Renders a stateless login form with required user ID and password fields, and on submit signs
 * the user in through the session. The constructor builds and attaches every component, so
 * drawContent has nothing to do. The button's onSubmit calls authenticate, which either redirects
 * to the Index page or adds an error message that the form's feedback panel shows. Captions and
 * the title pass through getSentence.
 */
package org.torverio.login;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.RestartResponseException;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.StatelessForm;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.TorverioSession;
import org.torverio.datawrapper.Jdbc;
import org.torverio.index.Index;

public class LoginPanel extends TorverioSection {

    private final StatelessForm<?> loginForm;
    private final Label loginIdCaption;
    private final TextField<String> loginId;
    private final Label loginPasswordCaption;
    private final PasswordTextField loginPassword;
    private final FeedbackPanel feedback;
    private final Button submit;
    /**
     * Built by a field initializer, which runs right after the super constructor returns and
     * before the constructor body adds it to the panel.
     */
    private final Label loginDescription = new Label("loginDescription", getSentence("ユーザーIDとパスワードを入力し、ログインしてください。"));

    public LoginPanel(String id, TorverioPage page) {
        super(id, page);
        add(loginDescription);
        /// Create Login Form
        loginForm = new StatelessForm<>("loginForm");
        /// UserID Elements
        loginIdCaption = new Label("loginIdCaption", Model.of(getSentence("ユーザーID")));
        loginForm.add(loginIdCaption);
        loginId = new TextField<>("loginId", Model.of(""));
        // Required fields make Wicket's form validation fail on an empty value; in that case
        // onSubmit is not called and the feedback panel shows the validation message instead.
        loginId.setRequired(true);
        loginForm.add(loginId);
        /// Password Elements
        loginPasswordCaption = new Label("loginPasswordCaption", Model.of(getSentence("パスワード")));
        loginForm.add(loginPasswordCaption);
        loginPassword = new PasswordTextField("loginPassword", Model.of(""));
        loginPassword.setRequired(true);
        loginForm.add(loginPassword);
        submit = new Button("submit", Model.of(getSentence("ログイン"))) {
            @Override
            public void onSubmit() {
                authenticate();
            }
        };
        loginForm.add(submit);
        feedback = new FeedbackPanel("feedback");
        loginForm.add(feedback);
        add(loginForm);
    }

    /**
     * Left empty because all components are created in the constructor.
     */
    @Override
    public void drawContent() {

    }

    private void authenticate() {
        String userAccount = loginId.getModelObject();
        String password = loginPassword.getModelObject();
        TorverioSession newSession = (TorverioSession) this.getSession();
        // Auth
        if (newSession.signIn(userAccount, password)) {
            // On success the section class is cleared, and RestartResponseException aborts the
            // current request so Wicket renders the Index page instead.
            newSession.setSectionClass(null);
            throw new RestartResponseException(Index.class);
        } else {
            // On failure the localized msgLoginError message is attached to this panel, and the
            // user stays on the login form.
            error(getString("msgLoginError"));
        }
    }

    /**
     * Looks up the USER row for the given account and returns its USER_PASSKEY. It returns an
     * empty string when no row matches, or when the query throws an SQLException, which is logged.
     */
    private String getUserPassKey(String loginId) {
        String rvalue = "";
        String cmd = "Select * from USER where USER_ACCOUNT = '%s'";
        // escape quotes so the account name cannot break out of the SQL literal
        String safeLoginId = loginId == null ? null : loginId.replace("'", "''");
        cmd = String.format(cmd, safeLoginId);
        Jdbc controller = this.getDataController();
        ResultSet rs = controller.select(cmd);
        try {
            if (rs.next()) {
                rvalue = rs.getString("USER_PASSKEY");
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(LoginPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }

    @Override
    public String getTitle() {
        return getSentence("ログイン");
    }
    
}
