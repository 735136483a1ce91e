/*
 * Wicket authenticated session holding one visitor's login state: account, user id, roles,
 * organization and parent organization ids, and the class shown in the main section. authenticate
 * hashes the entered password, compares it with the passkey stored for the account and, on a
 * match, loads roles, user id and organization from the database. setGuestMode only fills roles
 * that are still unset. The section class starts as InfomationSetting, and removeSectionClass
 * clears it.
 */
package org.torverio;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.authroles.authorization.strategies.role.Roles;
import org.apache.wicket.request.Request;
import org.torverio.admin.organization.data.Organization;
import org.torverio.admin.organization.data.OrganizationUserLink;
import org.torverio.admin.users.data.User;
import org.torverio.admin.users.data.UserAuth;
import org.torverio.admin.users.data.UserAuthLink;
import org.torverio.datawrapper.IJdbcSupplier;
import org.torverio.datawrapper.Jdbc;
import org.torverio.datawrapper.TableModifier;
import org.torverio.login.LoginPanel;
import org.torverio.plugin.information.InfomationSetting;

/**
 * Clearfyのセッションを保持するクラス
 * <p>
 * ユーザのセッション情報をはじめとするセッションごとの情報は当セッションクラスにより保持される.
 *
 *
 */
public class TorverioSession extends AuthenticatedWebSession implements IJdbcSupplier{

    /**
     * 有効な企業IDが設定されていないことを表す定数
     */
    public static final String ORGANIZATION_UNDEFINED = "-1";

    /**
     * 当セッション上で表示対象となる企業情報が保持されたクエリ
     */
    private Organization organization;

    /**
     * 当セッション上で表示対象となる企業の所属情報を保持するクエリ
     */
    private OrganizationUserLink organizationUserLink;
    
    /**
     * 当セッションを使ってログインに成功したユーザのロール
     */
    private Roles roles;
    
    /**
     * 当セッションを使ってログインに成功したユーザの詳細情報を所持するクエリ
     *
     * @see UserAuthLink を介してのUserAuthの参照はロールの設定時にのみ利用可 JDBC経由のテーブル参照時は、当クエリに対してuseJoinPath()を行う必要あり
     */
    private User user;

    /**
     * 当セッションを使ってログインに成功したユーザに設定されている権限を保持するオブジェクト
     *
     * @see UserAuthLink を介して使用する 当テーブルを直接参照する場合は、下記UserAuthLinkオブジェクトに対してuseJoinPath()を行うことが必要
     */
    private UserAuth userAuth;

    /**
     * 直前に認証を受け付けたユーザ情報を保持するクエリ
     */
    private UserAuthLink userAuthLink;

    /**
     * 現在認証を受けているユーザのアカウント
     */
    private String userAccount = "";

    /**
     * 現在認証を受けているユーザのID
     */
    private String userId = "";

    /**
     * 現在選択されている企業のID情報
     */
    private String organizationId = ORGANIZATION_UNDEFINED;

    /**
     * 現在選択されている企業の親企業のID情報
     */
    private String organizationParentId = ORGANIZATION_UNDEFINED;
    
    /**
     * メインセクション部に現在表示されているセクションクラスのクラス情報
     */
    private Class sectionClass = null;
    
    /**
     * セッション情報を構築する
     *
     * @param request ログインリクエスト
     */
    public TorverioSession(Request request) {
        super(request);
        // New sessions start on InfomationSetting, so TorverioPage falls back to Description only
        // after removeSectionClass.
        sectionClass = InfomationSetting.class;
    }
        
    /**
     * 現在選択されている企業のID情報を取得する
     *
     * @return 現在選択されている企業のID情報
     */
    public String getCurrentOrganizationId() {
        return organizationId;
    }

    /**
     * セクションクラス情報を設定する
     *
     * @param section セクションクラス情報
     */
    public void setSectionClass(Class section) {
        this.sectionClass = section;
    }
    
    /**
     * 現在設定されているセクション情報を返す
     *
     * @return 現在設定されているセクション情報
     */
    public Class getSectionClass() {
        return this.sectionClass;
    }

    /**
     * 現在設定されているセクション情報のクラス名を返す
     *
     * @return 現在設定されているセクションクラス情報のクラス名
     */
    public String getSectionClassName() {
        // Returns the text "null" rather than null. TorverioPage compares against this string.
        if (sectionClass == null) {
            return "null";
        } else {
            return sectionClass.getName();
        }
    }

    /**
     * 現在設定されているセクション情報を無効化する
     */
    public void removeSectionClass(){
        this.sectionClass = null;
    }
    
    /**
     * ログイン時に呼ばれる認証メソッド
     *
     * @param userAccount ユーザが入力したアカウント名
     * @param password ユーザが入力したパスワード（平文で渡される）
     * @return 認証成功(true)or認証失敗(false)
     */
    @Override
    protected boolean authenticate(String userAccount, String password) {
        // The account is stored before the check, so it remains set even when authentication
        // fails.
        this.userAccount = userAccount;

        user = new User();
        userAuth = new UserAuth();
        userAuthLink = new UserAuthLink();
        user.setJdbcSupplier(this);
        
        organization = new Organization();
        organizationUserLink = new OrganizationUserLink();
        organization.setJdbcSupplier(this);
        organizationUserLink.setJdbcSupplier(this);

        boolean rvalue = false;
        String dijest = PasswordCripter.get(userAccount, password);
        // getUserPassKey returns an empty string when no user row has this account.
        String passkey = getUserPassKey(userAccount);
        if (dijest.equals(passkey)) {
            rvalue = true;
            
            // Column selection is reset on all three tables before the query marks the columns it
            // reads.
            TableModifier.unselectAllColumn(user, userAuth, userAuthLink);
            try {
                //ユーザの権限レベルを追加
                ResultSet rs = user.select(
                        user.UserId.setSelectable(true),
                        userAuth.AuthId.setSelectable(true),
                        userAuth.AuthType.setSelectable(true),
                        userAuthLink.useJoinPath(),
                        user.UserPasskey.sameValueOf(dijest));
                // A fresh role set replaces any earlier roles. Every matched row adds its
                // AuthType, and userId ends as the value from the last row. With no rows the roles
                // stay empty and userId keeps its previous value.
                roles = new TorverioRoles();
                while (rs.next()) {
                    roles.add(userAuth.AuthType.of(rs));
                    userId = String.valueOf(user.UserId.of(rs));
                }
                rs.close();

                organizationUserLink.unselectAllColumn();
                rs = organizationUserLink.select(
                        organizationUserLink.OrganizationId.setSelectable(rvalue),
                        organization.ParentId.setSelectable(true),
                        organizationUserLink.UserId.sameValueOf(userId)
                );

                // Only the first organization link row is used. Without one, both organization ids
                // keep their previous values, initially ORGANIZATION_UNDEFINED.
                if (rs != null && rs.next()) {
                    organizationId = String.valueOf(organization.OrganizationId.of(rs));
                    organizationParentId = String.valueOf(organization.ParentId.of(rs));
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(TorverioSession.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return rvalue;
    }
        
    /**
     * このセッションのロールとしてゲストを指定する
     */
    public void setGuestMode() {
        // Only a session with no roles becomes a guest; after authenticate, roles are non-null
        // even if empty, so they are left unchanged.
        if (roles == null) {
            roles = new TorverioRoles();
            roles.add(TorverioRoles.GUEST);
        }
    }

    /**
     * 現在このセッションに設定されているロールを返す
     *
     * @return 現在このセッションに設定されているロール
     */
    @Override
    public Roles getRoles() {
        // Null until authenticate or setGuestMode has run.
        return roles;
    }
    
    /**
     * 認証を受けたユーザID情報を返す
     *
     * @return 認証を受けたユーザID情報
     */
    public String getUserId() {
        return userId;
    }
        
    /**
     * 指定したアカウントに紐づくパスワード情報を取得する
     * @param loginId アカウント情報
     * @return パスワード情報
     */
    private String getUserPassKey(String loginId) {
        String rvalue = "";
        // Reuses the User query created by authenticate, creating one only when none exists yet.
        if (user == null) {
            user = new User();
            user.setJdbcSupplier(this);
        }

        user.unselectAllColumn();
        try {
            try (ResultSet rs = user.select(
                    user.UserPasskey.setSelectable(true),
                    user.UserAccount.sameValueOf(loginId)
                    )) {
                if (rs.next()) {
                    rvalue = String.valueOf(user.UserPasskey.of(rs));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(LoginPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }

    /**
     * データベースへアクセスするためのJdbcを取得する
     * @return アプリケーションが保持するJdbc
     */
    @Override
    public Jdbc getJdbc() {
        return ((TorverioApplication)getApplication()).getJdbc();
    }

    public String getUserAccount(){
        return userAccount;
    }
        
}
