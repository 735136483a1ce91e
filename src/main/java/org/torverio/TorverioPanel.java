/*
 * Base panel that gives subclasses the application's Jdbc and sentence lookup, plus the session's
 * roles with a guest fallback. It also keeps a title that starts as the subclass's getTitle()
 * value and can be replaced with setTitle.
 */
package org.torverio;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.torverio.admin.users.data.User;
import org.torverio.datawrapper.Jdbc;

/**
 * アプリケーションで必要なPanelに操作の手を加えるためのベースクラス
 *
 * <u>使い方</u><br>
 * 新しくClearfyシリーズのサイト上にPaletteににPanelを配置するためには、このクラスを継承して 抽象メソッドの実装を行う必要があります
 *
 */
public abstract class TorverioPanel extends Panel implements ISentenceProvider {

    /**
     * ユーザを識別できない場合に使用するユーザ識別ID
     */
    public static final int UNKNOWN_USER_ID = 1;

    /**
     * コンポーネントのタイトル
     */
    private String title = getTitle();

    /**
     * コンストラクタ
     *
     * @param id Wicketのセクションベースコンポーネント実装用
     */
    public TorverioPanel(String id) {
        super(id);
    }

    /**
     * コンストラクタ
     *
     * @param id Wicketのセクションベースコンポーネント実装用
     * @param model Wicketのセクションベースコンポーネント実装用
     */
    public TorverioPanel(String id, IModel model) {
        super(id, model);
    }

    /**
     * セクションのタイトルを変更します
     *
     * @param title コンストラクタで設定されたタイトル文字列を変更する
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * コンポーネントのタイトルを返す
     *
     * @return コンポーネントのタイトル
     */
    public abstract String getTitle();

    /**
     * テーブルを直接操作できるデータコントローラみたいなものを取得します
     * @return 
     */
    public Jdbc getDataController() {
        return ((TorverioApplication)getApplication()).getJdbc();
    }

    /**
     * アプリケーションから指定されたキーに該当する文字列を取得する
     * @param sentenceKey 表示したい言語文字列のキー
     * @return 指定されたキーに該当する文字列
     */
    @Override
    public String getSentence(String sentenceKey) {
        return ((TorverioApplication)getApplication()).getSentence(sentenceKey);
    }

    /**
     * 現在のセッションのロールを返す ロールが未設定の場合はゲストとする
     *
     * @return 現在のセッションのロール
     */
    public TorverioRoles getCurrentRole() {
        // The session returns null roles until authenticate or setGuestMode assigns them. In that
        // case a new guest-only role set is returned without being stored in the session.
        TorverioRoles rvalue = (TorverioRoles) ((TorverioSession) getSession()).getRoles();
        if (rvalue == null) {
            rvalue = new TorverioRoles(new String[]{TorverioRoles.GUEST});
        }
        return rvalue;
    }

    /**
     * 現在のユーザに適した所属企業のIDを返す
     *
     * @return ユーザに適した所属企業のID
     */
    public int getCurrentUserCompany() {
        int rvalue = 1;
        User user = new User();
        user.setJdbcSupplier((TorverioApplication)getApplication());
        return rvalue;
    }
}
