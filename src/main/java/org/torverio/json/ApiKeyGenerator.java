/*
 * Looks up the API key stored for one account. The constructor binds a User table to this object,
 * which hands it the given Jdbc. get selects only the key column where the account matches. It
 * returns the first row's key, or an empty string when no row matches or SQL fails.
 */
package org.torverio.json;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.admin.users.data.User;
import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.Jdbc;

/**
 * ユーザーアカウントに登録されたAPIキーを取得する
 */
public class ApiKeyGenerator implements IJdbcSupplier {

    private String userAccount;
    private Jdbc controller;



    private User user;
    public ApiKeyGenerator(Jdbc controller, String userAccount) {

        
        this.controller = controller;
        this.userAccount = userAccount;

        user = new User();
        user.setJdbcSupplier(this);
    }

    public String get() {
        String ret = "";
        // Clears earlier column selections so the query reads just the API key.
        user.unselectAllColumn();


        ResultSet rs = user.select(
                user.UserAccount.sameValueOf(userAccount),
                user.UserApikey.setSelectable(true));

        try {
            if (rs.next()) {
                ret = String.valueOf(user.UserApikey.of(rs));
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(ApiKeyGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
    }

    @Override
    public Jdbc getJdbc() {
        return controller;
    }
}
