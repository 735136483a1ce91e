/*
 * Builds the first-run form that registers the initial account and seeds the database. Submitting
 * runs initDb. If the two passwords differ, initDb stops with an error. Otherwise it writes,
 * through the application's Jdbc, the default theme, the account with its derived passkey and API
 * key, five authority types, one authority link and one organization link. It then clears the
 * session's section class and restarts the response on Installed.
 */
package org.torverio.installer;

import org.apache.wicket.RestartResponseException;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.validator.PatternValidator;
import org.torverio.TorverioApplication;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.TorverioSession;
import org.torverio.PasswordCripter;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.datawrapper.Jdbc;

public class InstallInfoPanel extends TorverioSection {

    private Form userForm;
    private TextField<String> userId;
    private TextField<String> userEmail;
    private PasswordTextField userPassword;
    private PasswordTextField userPasswordConfirm;
    private Button userFormSubmit;
    private FeedbackPanel feedback;

    public InstallInfoPanel(String id, TorverioPage page) {
        super(id, page);

    }

    @Override
    public void drawContent() {

        userForm = new Form("userForm");
        userId = new TextField("userId", new Model());
        // Account ids may hold only ASCII letters, digits, dots and underscores: admin_01 passes,
        // admin-01 is rejected.
        userId.add(new PatternValidator("[a-zA-Z0-9._]+"));
        userId.setRequired(true);
        userForm.add(userId);

        userEmail = new TextField("userEmail", new Model());
        // Requires letters, digits or dots before and after an @; characters such as a plus sign
        // or hyphen make the address fail.
        userEmail.add(new PatternValidator("[a-zA-Z0-9.]+@[a-zA-Z0-9.]+.[a-zA-Z0-9.]+"));
        userEmail.setRequired(true);
        userForm.add(userEmail);

        userPassword = new PasswordTextField("userPassword", new Model());
        // Both password fields accept only ASCII letters and digits, so symbols are rejected
        // before initDb runs.
        userPassword.add(new PatternValidator("[a-zA-Z0-9]+"));

        userForm.add(userPassword);

        userPasswordConfirm = new PasswordTextField("userPasswordConfirm", new Model());
        userPasswordConfirm.add(new PatternValidator("[a-zA-Z0-9]+"));
        userForm.add(userPasswordConfirm);

        userFormSubmit = new Button("userFormSubmit", Model.of("登録")) {

            @Override
            public void onSubmit() {
                // Wicket calls onSubmit only after every field's validators pass, so initDb sees
                // validated values.
                initDb();

            }
        };

        userForm.add(userFormSubmit);

        add(userForm);

        feedback = new FeedbackPanel("feedback");
        add(feedback);
    }

    @Override
    public String getTitle() {
        return getSentence("初期設定の登録");
    }

    public void initDb() {
        String userid = userId.getModelObject();
        String useremail = userEmail.getModelObject();
        String pass = userPassword.getModelObject();
        String passc = userPasswordConfirm.getModelObject();
        
        // A mismatch returns before any insert, so a retry starts from an untouched database.
        if(!pass.equals(passc)){
            error(getString("passwordUnmatch"));
            return;
        }
        

        Jdbc controller = ((TorverioApplication) getApplication()).getJdbc();

        controller.execute("insert into THEME(THEME_NAME, THEME_BASEDIR, CURRENT) values ( 'default', 'WEB-INF/theme/default', 1)");
        

        // The passkey is derived from account and password, and the API key from account and
        // passkey, so both follow from the two inputs.
        String passcrypt = PasswordCripter.get(userid, pass);
        String apikey = PasswordCripter.get(userid, passcrypt);
        
        System.out.println(userid);

        String cmd = "insert into USER (USER_ACCOUNT, USER_EMAIL, USER_PASSKEY, USER_APIKEY) values ('%s','%s','%s', '%s') ";
        controller.execute(String.format(cmd, userid, useremail, passcrypt, apikey));

        cmd = "insert into USER_AUTH(AUTH_TYPE) values ('%s')";
        String cmdfmt = String.format(cmd, "SYSTEM");
        controller.execute(cmdfmt);
        cmdfmt = String.format(cmd, "ADMIN");
        controller.execute(cmdfmt);
        cmdfmt = String.format(cmd, "MANAGEMENT_USER");
        controller.execute(cmdfmt);
        cmdfmt = String.format(cmd, "USER");
        controller.execute(cmdfmt);
        cmdfmt = String.format(cmd, "GUEST");
        controller.execute(cmdfmt);
        // Uses fixed ids: user 1 and authority 2, which is ADMIN's position among the five inserts
        // above.
        cmd = "insert into USER_AUTH_LINK(USER_ID, AUTH_ID) values (1,2)";
        controller.execute(cmd);
        
        OrganizationUserLink organizationUserLink = new OrganizationUserLink();
        organizationUserLink.setJdbcSupplier(page);
        organizationUserLink.merge(
            organizationUserLink.UserId.setValue(1),
            organizationUserLink.OrganizationId.setValue(-1)
        );
        ((TorverioSession)getSession()).removeSectionClass();
        // Aborts the current request and sends the browser to Installed, after the section class
        // has been removed.
        throw new RestartResponseException(Installed.class);

    }

}
