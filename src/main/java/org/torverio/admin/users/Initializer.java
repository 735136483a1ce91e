/*
 * Sets up the user module through the installer hooks it overrides. initDb creates or alters the
 * user, auth, auth link and user permission tables, then merges Japanese labels for five auth type
 * keys. mergeInitialData inserts those five auth types and gives user 1 auth id 2. registMenus
 * adds a user admin entry under Admin and three entries on UserEditor. Both removal hooks do
 * nothing.
 */
package org.torverio.admin.users;

import org.torverio.InitializerBase;
import org.torverio.admin.Admin;
import org.torverio.admin.plugin.data.UserPermission;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.datawrapper.Translate;

public class Initializer extends InitializerBase{
   @Override
   public String getVersion(){
      return "0.0.0";
   }
   @Override
   public void initDb(){
      User user = new User();
      // The installer itself is passed as the connection supplier; User is created before
      // UserPermission, whose UserId column relates to it.
      user.alterOrCreateTable(this);
      UserAuth userAuth = new UserAuth();
      userAuth.alterOrCreateTable(this);
      UserAuthLink userAuthLink = new UserAuthLink();
      userAuthLink.alterOrCreateTable(this);
      UserPermission userPermission = new UserPermission();
      userPermission.alterOrCreateTable(this);

      Translate translate = new Translate();
      translate.setJdbcSupplier(this);
      translate.clearValues();
      // Each merge writes one language, key and label row; the keys are the same strings as the
      // AuthType values inserted in mergeInitialData.
      translate.merge(
          translate.Language.setValue("ja_JP")
         ,translate.TranslateKey.setValue("SYSTEM")
         ,translate.TranslateData.setValue("システム")
      );
      translate.merge(
          translate.Language.setValue("ja_JP")
         ,translate.TranslateKey.setValue("ADMIN")
         ,translate.TranslateData.setValue("システム管理者")
      );
      translate.merge(
          translate.Language.setValue("ja_JP")
         ,translate.TranslateKey.setValue("MANAGEMENT_USER")
         ,translate.TranslateData.setValue("運用管理者")
      );
      translate.merge(
          translate.Language.setValue("ja_JP")
         ,translate.TranslateKey.setValue("USER")
         ,translate.TranslateData.setValue("ユーザー")
      );
      translate.merge(
          translate.Language.setValue("ja_JP")
         ,translate.TranslateKey.setValue("GUEST")
         ,translate.TranslateData.setValue("ゲスト")
      );
   }
   @Override
   public void mergeInitialData()  {
      UserAuth userAuth = new UserAuth();
      userAuth.setJdbcSupplier(this);
      // Auth rows are added in this fixed order; the link below refers to AuthId 2.
      userAuth.insert(userAuth.AuthType.setValue("SYSTEM"));
      userAuth.insert(userAuth.AuthType.setValue("ADMIN"));
      userAuth.insert(userAuth.AuthType.setValue("MANAGEMENT_USER"));
      userAuth.insert(userAuth.AuthType.setValue("USER"));
      userAuth.insert(userAuth.AuthType.setValue("GUEST"));
      UserAuthLink userAuthLink = new UserAuthLink();
      userAuthLink.setJdbcSupplier(this);
      // Gives user id 1 the auth id 2.
      userAuthLink.insert(
         userAuthLink.UserId.setValue(1)
        ,userAuthLink.AuthId.setValue(2)
      );
   }
   @Override
   public void removeDb()  {}
   @Override
   public void registMenus()  {
      System.out.println("admin/users/Initializer.registMenus();");
      // The 000 entry leads back to Admin, while 001 and 002 pass NewUser and EditUser as the last
      // argument within UserEditor.
      this.registMenu("userAdmin","ユーザー管理",100,"subMenu",Admin.class,3,1,UserEditor.class,null);
      this.registMenu("000_userEditorToAdmin","管理に戻る",0,"subMenu",UserEditor.class,3,1,Admin.class,null);
      this.registMenu("001_userEditorCreateNew","アカウント新規作成",100,"subMenu",UserEditor.class,3,1,UserEditor.class,NewUser.class);
      this.registMenu("002_userEditorEdit","アカウント編集",100,"subMenu",UserEditor.class,3,1,UserEditor.class,EditUser.class);
   }
   @Override
   public void removeMenus(){}
}
