/*
 * Confirms a newly created user by reading the created id that NewUser left in the session and
 * removing it from there. It then selects that USER row and shows its account name and email
 * beside translated captions. If the query fails or finds nothing, both values are shown as empty
 * text.
 */
package org.torverio.admin.users;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;
import org.torverio.TorverioSession;

public class UserSavedView extends TorverioSection{

    private Label userSavedViewDescription;
    private Label labelUserAccount;
    private Label userAccount;
    private Label labelUserEmail;
    private Label userEmail;
    
    public UserSavedView(String id,TorverioPage page) {
        super(id,page);
    }

    @Override
    public void drawContent() {
        // The attribute is read and then removed, so only the first draw after creation sees the
        // id; on a later draw uid is null and String.format writes it as the text null.
        String uid = (String)((TorverioSession)getSession()).getAttribute(NewUser.SESSION_ATTR_CREATED_ID);
        ((TorverioSession)getSession()).removeAttribute(NewUser.SESSION_ATTR_CREATED_ID);
        // These defaults remain when no row matches or a SQLException is logged, giving empty
        // labels.
        String user_account = "";
        String user_email= "";
        

        String cmd         = "select * from USER where USER_ID = %s";
        // The id is inserted without quotes, so it has to be numeric text, for example "42" gives
        // "USER_ID = 42".
        cmd = String.format(cmd,uid);
        ResultSet rs = getDataController().select(cmd);
       // try-with-resources closes the result set even when reading a column throws.
       try (rs) {
           // Only the first matching row is used.
           if(rs.next()){
               user_account = rs.getString("USER_ACCOUNT");
               user_email = rs.getString("USER_EMAIL");
               
           }
        } catch (SQLException ex) {
            Logger.getLogger(UserSavedView.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        this.userSavedViewDescription = new Label("userSavedViewDescription",getSentence("以下のユーザーを追加しました。"));
        add(userSavedViewDescription);
        
        this.labelUserAccount = new Label("labelUserAccount",getSentence("アカウント名"));
        add(labelUserAccount);
        this.userAccount = new Label("userAccount",Model.of(user_account));
        add(userAccount);
        
        this.labelUserEmail = new Label("labelUserEmail",getSentence("mail"));
        add(labelUserEmail);
        this.userEmail = new Label("userEmail",Model.of(user_email));
        add(userEmail);
        
    }

    @Override
    public String getTitle() {
        return getSentence("ユーザー登録確認");
    }
    
}
