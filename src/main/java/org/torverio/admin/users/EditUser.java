/*
 * Builds an admin section for editing an existing user. A search selector lists accounts that
 * match the typed text. Picking one loads that user into a record editor and marks the user's auth
 * level in a radio choice. On submit, the user row is rewritten with a new update time, a derived
 * passkey and the edited fields, and the user's auth link is set to the chosen auth id. The user,
 * userAuthLink and component fields are shared by drawContent and both handlers, so drawContent
 * must run before either handler fires.
 */
package org.torverio.admin.users;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.PasswordCripter;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.components.ISubmitter;
import org.torverio.components.RecordEditor;
import org.torverio.components.RelationalRadioChoice;
import org.torverio.components.Selecter;
import org.torverio.components.SubmitPanel;
import org.torverio.components.tableview.Record;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Table;

/**
 * ユーザー情報編集パネル
 */
public class EditUser extends TorverioSection{
   private Form editForm;
   private Selecter userSelecter;
   private FeedbackPanel feedback;
   private User user;
   private UserAuth userAuth;
   private UserAuthLink userAuthLink;
   private RecordEditor userRecordEditor;
   private RelationalRadioChoice userAuthChoice;
   private SubmitPanel submitPanel;
   /**
    * @constructor
    * @param id
    * @param page 
    */
   public EditUser(String id,TorverioPage page) {
      super(id,page);
      
   }
   
   /**
    * コンテントを設定する
    */
   @Override
   public void drawContent(){
      this.user = new User();
      this.user.setJdbcSupplier(this.page);
      // userAuthLink keeps its JDBC supplier so that showSelectedUserInfo can query it on every
      // selection.
      this.userAuthLink = new UserAuthLink();
      this.userAuthLink.setJdbcSupplier(this.page);
      this.editForm = new Form("editForm");
      //ユーザー選択コンポーネント
      this.userSelecter = new Selecter("userSelecter",this.page){
         /**
          * タイトルを返す
          * @return 
          */
         @Override
         public String getTitle(){
            return getSentence("ユーザー検索");
         }
         /**
          * 検索結果をクリックした時のイベント
          * @param target
          * @param record 
          */
         @Override
         public void onSelected(AjaxRequestTarget target,Record record){
            // Hands off to the outer section, which refreshes the editor and the auth choice from
            // the clicked record.
            EditUser.this.showSelectedUserInfo(target,record);
         }
         @Override
         protected String getSelectSentence(){
            // Stays null if building the statement throws; the exception is only logged.
            String rvalue = null;
            try{
               // A separate User is used so that unselecting its columns leaves the editor's table
               // untouched.
               User userInselecter = new User();
               userInselecter.setJdbcSupplier(page);
               userInselecter.setAliasFromLogicalName(this.page.getLanguage());
               userInselecter.unselectAllColumn();
                // Selects only UserId and UserAccount, keeps accounts containing the search text,
                // and sorts by account; typing ad gives the pattern %ad%.
                rvalue = userInselecter.getSelectSentence(
                     userInselecter.UserId.setSelectable(true),
                     userInselecter.UserAccount.like("%"+this.searchTextField.getModelObject()+"%")
                                     .setSelectable(true),
                     userInselecter.UserAccount.asc()
                  );
            }catch(TorverioDatabaseException ex) {
               Logger.getLogger(EditUser.class.getName()).log(Level.SEVERE,null,ex);
            }
            return rvalue;
         }
      };
      this.editForm.add(this.userSelecter);
      
      //ユーザー情報編集コンポーネント
      this.user = new User();
      this.user.setJdbcSupplier(this.page);
      this.user.setAliasFromLogicalName(this.page.getLanguage());
      this.user.UserId.setVisibleType(0);
      this.user.Stamp.setVisibleType(0);
      this.user.Mdate.setVisibleType(0);
      this.user.Disable.setVisibleType(2);
      this.user.UserPasskey.setVisibleType(3);
      this.user.UserApikey.setVisibleType(0);
      this.userRecordEditor = new RecordEditor("userRecordEditor",this.page,this.user){

         @Override
         public String getTitle() {
            return getSentence("編集フォーム");
         }

         // Both hooks are empty; all writes happen in onSubmit, which the submit panel triggers.
         @Override
         public void prevUpdate(AjaxRequestTarget target,Table currentTable) {}
         @Override
         public void postUpdate(AjaxRequestTarget target,Table currentTable) {}
      };
      this.userRecordEditor.setOutputMarkupId(true);
      this.editForm.add(this.userRecordEditor);
      
      //ユーザー権限コンポーネント
      this.userAuth = new UserAuth();
      this.userAuthChoice = new RelationalRadioChoice(
               "userAuthChoice"
               ,this.page
               ,this.userAuth
      );
      try{
         // Options are keyed by AuthId and labelled by AuthType, with translated labels in
         // ascending id order; a database failure is only logged and leaves the choice as it was
         // built.
         this.userAuthChoice.setKeyValueColumn(this.userAuth.AuthId,this.userAuth.AuthType);
         this.userAuthChoice.selectListWithTranslation(this.userAuth.AuthId.asc());
      }catch (TorverioDatabaseException ex){
         Logger.getLogger(EditUser.class.getName()).log(Level.SEVERE,null,ex);
      }
      this.editForm.add(this.userAuthChoice);
      
      //フィードバックパネル
      this.feedback = new FeedbackPanel("feedback");
      // The markup id lets Ajax handlers re-render the panel with target.add.
      this.feedback.setOutputMarkupId(true);
      this.editForm.add(this.feedback);
      
      //更新ボタン
      this.submitPanel = new SubmitPanel("submitPanel",this.page){
         @Override
         protected void onSubmit(AjaxRequestTarget target,ArrayList<ISubmitter> submitters){
            EditUser.this.onSubmit(target,submitters);
         }
      };
      // Both the editor and the auth choice are merged into the submit panel so that one submit
      // carries both.
      this.submitPanel.merge(this.userRecordEditor);
      this.submitPanel.merge(this.userAuthChoice);
      this.editForm.add(this.submitPanel);
      this.add(this.editForm);
      
      
   }
   
   /**
    * タイトル文字列を返す
    * @return 
    */
   @Override
   public String getTitle(){
      return getSentence("ユーザー情報の編集");
   }
   
   /**
    * 送信ボタンのハンドリング
    * @param target
    * @param submitters 
    */
   private void onSubmit(AjaxRequestTarget target,ArrayList<ISubmitter> submitters){
      // The id comes from the editor, not the search record; Integer.valueOf throws if it is empty
      // or not numeric, for example when no user has been selected.
      String userId = userRecordEditor.getValue(user.UserId);
      User usr = new User();
      usr.setJdbcSupplier(this.page);
      //ユーザー情報更新
      usr.clearValues();
      usr.UserId.setValue(Integer.valueOf(userId));
      // Stamp is kept out of the merge so the creation time stays as it is, while Mdate is set to
      // now.
      usr.Stamp.setMargeTarget(false);
      usr.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now()));
      usr.Disable.setValue(Short.valueOf(userRecordEditor.getValue(usr.Disable)));
      usr.UserAccount.setValue(userRecordEditor.getValue(usr.UserAccount));
      // The stored passkey is derived from both the account and the passkey text in the editor
      // each time the user is saved.
      String passkey = PasswordCripter.get(usr.UserAccount.getValue(),userRecordEditor.getValue(usr.UserPasskey));
      usr.UserPasskey.setValue(passkey.toCharArray());
      usr.UserEmail.setValue(userRecordEditor.getValue(usr.UserEmail));
      usr.UserApikey.setValue(userRecordEditor.getValue(usr.UserApikey).toCharArray());
      usr.merge();
      //ユーザー権限制御情報更新
      String currentUserAuth = this.userAuthChoice.getSelectedKey();
      UserAuthLink authLink;
      try{
         authLink = new UserAuthLink();
         authLink.setJdbcSupplier(this.page);
         authLink.clearValues();
         // Only AuthId gets a value, and the update is limited to rows whose UserId is the edited
         // user's id.
         authLink.unselectAllColumn();
         authLink.AuthId.setValue(Integer.valueOf(currentUserAuth));
         authLink.update(authLink.UserId.sameValueOf(userId));
      }catch(TorverioDatabaseException ex){
         Logger.getLogger(EditUser.class.getName()).log(Level.SEVERE,null,ex);
      }
      // Only the feedback panel is re-rendered; the editors keep their current markup.
      target.add(this.feedback);
   }
   
   /**
    * ユーザー情報選択時処理
    * @param target
    * @param record
    */   
   private void showSelectedUserInfo(AjaxRequestTarget target,Record record){
      //フィードバックをクリアーする
      Session.get().getFeedbackMessages().clear();
      target.add(this.feedback);
      //ユーザー情報表示をアップデートする。
      String selectedUserId = record.getField(user.UserId);
      // Loads the editor with the row whose UserId equals the clicked id.
      this.userRecordEditor.select(this.user.UserId.sameValueOf(selectedUserId));
      target.add(this.userRecordEditor);
      //ユーザー権限情報をアップデートする
      ResultSet rs = this.userAuthLink.select(this.userAuthLink.UserId.sameValueOf(selectedUserId));
      if(rs != null){
         try(rs){
            // Stays -1 when the user has no auth link, so selectChoice then receives the string
            // -1.
            int authId = -1;
            if(rs.next()){
               authId = this.userAuthLink.AuthId.of(rs);
            }
            // The option list is reloaded before the choice is set, so it reflects the auth rows
            // as they are now.
            this.userAuthChoice.selectListWithTranslation(this.userAuth.AuthId.asc());
            this.userAuthChoice.selectChoice(String.valueOf(authId));
            target.add(this.userAuthChoice);
         }catch(SQLException ex){
            Logger.getLogger(EditUser.class.getName()).log(Level.SEVERE,null,ex);
         }
      }
   }
   
}
