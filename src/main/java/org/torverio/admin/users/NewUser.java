/*
 * Builds an admin section for registering a new account. A record editor takes the account, e-mail
 * and passkey, and a radio choice lists auth levels. On submit, the name must not already exist
 * and an auth level must be chosen. The user row is then merged with a derived passkey and API key
 * and read back by that passkey to get its id. The id is linked to the chosen auth id and to
 * organization -1, and the outcome is reported as an info or error message.
 */
package org.torverio.admin.users;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.PasswordCripter;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.components.ISubmitter;
import org.torverio.components.RecordEditor;
import org.torverio.components.RelationalRadioChoice;
import org.torverio.components.SubmitPanel;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Table;

public class NewUser extends TorverioSection {
    public static final String SESSION_ATTR_CREATED_ID = "CREATED_ID";
    private static final long serialVersionUID = 1L;
    private Form mainForm;
    private User user;
    private RecordEditor userEditor;
    private RelationalRadioChoice authLevelChoice;
    private SubmitPanel submitPanel;
    

    public NewUser(String id,TorverioPage page){
        super(id,page);
    }
    @Override
    public void drawContent(){
        this.mainForm = new Form("mainForm");
        this.mainForm.setOutputMarkupId(true);
        this.user = new User();
        this.user.setJdbcSupplier(this.page);
        this.user.setAliasFromLogicalName(this.page.getLanguage());
        this.user.UserId.setVisibleType(99);
        this.user.Stamp.setVisibleType(0);
        this.user.Mdate.setVisibleType(0);
        this.user.Disable.setVisibleType(99);
        this.user.UserAccount.setVisibleType(1);
        this.user.UserEmail.setVisibleType(1);
        this.user.UserPasskey.setVisibleType(3);
        this.user.UserApikey.setVisibleType(0);
        this.userEditor = new RecordEditor("recordEditor",this.page,this.user){

            @Override
            public String getTitle() {
                return getSentence("編集フォーム");
            }

            @Override
            public void prevUpdate(AjaxRequestTarget target,Table currentTable) {}

            @Override
            public void postUpdate(AjaxRequestTarget target,Table currentTable) {}
        };
        this.userEditor.setOutputMarkupId(true);
        this.mainForm.add(this.userEditor);
        UserAuth userAuth = new UserAuth();
        userAuth.setJdbcSupplier(this.page);
        this.authLevelChoice = new RelationalRadioChoice(
               "authLevelChoice"
               ,this.page
               ,userAuth
        );
        try{
            this.authLevelChoice.setKeyValueColumn(userAuth.AuthId,userAuth.AuthType);
            this.authLevelChoice.selectListWithTranslation(userAuth.AuthId.asc());
        }catch (TorverioDatabaseException ex){ 
            Logger.getLogger(NewUser.class.getName()).log(Level.SEVERE,null,ex);
        }
        // An empty model means no level is preselected; onSubmit relies on this with its empty-key
        // check.
        this.authLevelChoice.setDefaultModel(Model.of(""));
        // The markup id lets onSubmit re-render the choice through Ajax.
        this.authLevelChoice.setOutputMarkupId(true);
        this.mainForm.add(this.authLevelChoice);
        //サブミットボタンで登録処理を行う
        this.submitPanel = new SubmitPanel("submitPanel",this.page){
            @Override
            protected void onSubmit(AjaxRequestTarget target,ArrayList<ISubmitter> submitters){
                NewUser.this.onSubmit(target,submitters);
            }
        };
        this.submitPanel.merge(this.userEditor);
        this.submitPanel.merge(this.authLevelChoice);
        this.mainForm.add(this.submitPanel);
        this.add(this.mainForm);
    }

    /**
     * Empty override, so this section adds no menu entries of its own.
     */
    @Override
    public void initializeMenu() {}

    /**
     * タイトル文字列を返す
     * @return 
     */
    @Override
    public String getTitle() {
        return this.getSentence("新規ユーザー登録");
    }

    /**
     * サブミットボタンを押した時のハンドラ
     * @param target
     * @param submitters 
     */
    private void onSubmit(AjaxRequestTarget target,ArrayList<ISubmitter> submitters){
        String userAccount = this.userEditor.getValue(this.user.UserAccount);
        // Only the account column is selected for the count; any existing row with the same name
        // stops registration.
        this.user.unselectAllColumn();
        if(this.user.getSelectCount(this.user.UserAccount.sameValueOf(userAccount)
                                              .setSelectable(true)) >0){
            this.info(this.getSentence("すでに同名のアカウントが登録されています。"));
            // The whole form is re-rendered to show the message, and nothing is written.
            target.add(this.mainForm);
        }else if(this.authLevelChoice.getSelectedKey().isEmpty()){
            // Nothing is written until an auth level is chosen.
            this.info(this.getSentence("権限を選択してください。"));
            target.add(this.mainForm);
        }else{
            // clearValues drops whatever the duplicate check left behind before the new row is
            // filled.
            this.user.clearValues();
            this.user.UserAccount.setValue(this.userEditor.getValue(this.user.UserAccount));
            this.user.UserEmail.setValue(this.userEditor.getValue(this.user.UserEmail));

            // The passkey is derived from the account name and the typed text; the API key is then
            // derived from the account name and that passkey, so the user never types it.
            String passkey = PasswordCripter.get(
                             this.user.UserAccount.getValue()
                            ,this.userEditor.getValue(this.user.UserPasskey));
            this.user.UserPasskey.setValue(passkey.toCharArray());
            this.user.UserApikey.setValue(
                PasswordCripter.get(this.user.UserAccount.getValue(),passkey).toCharArray());
            // merge writes the new row; its id is not known here, so it is read back below.
            this.user.merge();
            // Looks up the new row by its stored passkey string and selects UserId; if several
            // rows share that passkey, only the first is used.
            ResultSet rs = this.user.select(
                        this.user.UserPasskey.sameValueOf(String.valueOf(this.user.UserPasskey.getValue()))
                       ,this.user.UserId.setSelectable(true));
            if(rs != null){
                try(rs){
                    // Stays -1 if the lookup finds no row, and the links are then written with
                    // user id -1.
                    int uid = -1;
                    if(rs.next()){
                        uid = this.user.UserId.of(rs);
                    }
                    // The selected key was checked above, so it holds a number.
                    int selectedAuthId = Integer.valueOf(this.authLevelChoice.getSelectedKey());
                    UserAuthLink userAuthLink = new UserAuthLink();
                    userAuthLink.setJdbcSupplier(this.page);
                    userAuthLink.clearValues();
                    userAuthLink.UserId.setValue(uid);
                    userAuthLink.AuthId.setValue(selectedAuthId);
                    userAuthLink.merge();
                    OrganizationUserLink organizationUserLink = new OrganizationUserLink();
                    organizationUserLink.setJdbcSupplier(this.page);
                    // Every new user is linked to organization id -1.
                    organizationUserLink.merge(
                        organizationUserLink.OrganizationId.setValue(-1),
                        organizationUserLink.UserId.setValue(uid));
                }catch(SQLException ex){
                    Logger.getLogger(NewUser.class.getName())
                            .log(Level.SEVERE,null,ex);
                    // An error here adds an error message, which suppresses the success message
                    // below.
                    this.error(this.getSentence("権限と組織を登録できませんでした。"));
                }
            }
            if(!this.hasErrorMessage()){
                this.info(this.getSentence("登録しました。"));
            }
            // Columns are selected again because the duplicate check unselected them; the editor
            // then reloads the new row by its passkey.
            this.user.selectAllColumn();
            this.userEditor.select(this.user.UserPasskey.sameValueOf(passkey));
            // The choice and the editor are re-rendered so the form shows the saved row.
            target.add(this.authLevelChoice);
            target.add(this.userEditor);
        }
    }
}
