/*
 * Sets up this plugin's database and reports its version. initDb first builds the table and column
 * metadata tables through TableInfo and ColumnInfo, then runs one create-if-not-exists statement
 * each for scheduled jobs, themes, translations, menus and content holders. Each statement comes
 * from a private builder method. mergeInitialData seeds a default theme row. getJdbc and
 * jdbcBinder come from InitializerBase, so setJdbcBinder must run before initDb or
 * mergeInitialData. removeDb, registMenus and removeMenus do nothing here.
 */
package org.torverio;

import org.torverio.components.TorverioMenu;
import org.torverio.datawrapper.ColumnInfo;
import org.torverio.datawrapper.TableInfo;

/**
 * host内のプラグインを初期化するためのクラス
 */
public class Initializer extends InitializerBase {

    /**
     * このプラグインのバージョン名
     */
    @Override
    public String getVersion() {
        // The version is a fixed literal. It is not read from any build or manifest data.
        return "0.0.0";
    }

    /**
     * DB関係の初期化処理
     */
    @Override
    public void initDb() {
        //テーブルの構造に関する情報を管理しているテーブル
        TableInfo ti = new TableInfo();
        // TableInfo receives the binder itself for table creation, while ColumnInfo below receives
        // this initializer. Both then record their metadata through this initializer.
        ti.alterOrCreateTable(jdbcBinder);
        ti.recordInfo(this);
        
        //カラムの構造に関する情報を管理しているテーブル
        ColumnInfo ci = new ColumnInfo();
        ci.alterOrCreateTable(this);
        ci.recordInfo(this);
        
        //サーバで実行するスケジュールを投入するテーブル
        getJdbc().execute(getCreateScheduledJobTableSQL());
        
        //テーマに関するテーブル
        getJdbc().execute(getCreateThemeTableSQL());
        
        //言語管理に関するテーブル
        getJdbc().execute(getCreateTranslateTableSQL());
        
        //メニュー構成に関するテーブル
        getJdbc().execute(getCreateMenuTableSQL());
        
        //メニュー構成の読み込み先管理のテーブル
        getJdbc().execute(getCreateContentHolderTableSQL());
    }
    
    @Override
    public void mergeInitialData(){
        // THEME must already exist from initDb. The row sets CURRENT=1, so 'default' becomes the
        // active theme. THEME_ID is the only key, so the row is added only while no 'default' exists.
        String sql = "insert into THEME(THEME_NAME, THEME_BASEDIR, CURRENT) select 'default', 'WEB-INF/theme/default', 1"
                + " where not exists (select * from THEME where THEME_NAME = 'default')";
        getJdbc().execute(sql);
    }

    /**
     * DB関係の破棄処理
     */
    @Override
    public void removeDb() {
    }

    /**
     * メニュー設定を生成する。
     */
    @Override
    public void registMenus() {
    }
    
    /**
     * 登録したメニューを破棄する。
     */
    @Override
    public void removeMenus() {
    }
    
    private String getCreateScheduledJobTableSQL(){
        // Because of "if not exists", a database that already has SCHEDULED_JOB keeps its old
        // columns, so columns added to this string never reach it. The DAY line embeds an SQL "--"
        // comment that ends with "\n". That newline closes the line comment, so the HOUR column
        // after it is still parsed.
        String rvalue 
                = "create table if not exists SCHEDULED_JOB ( "
                + "SCHEDULED_JOB_ID int primary key AUTO_INCREMENT,  "
                //DISABLE=1は無効、0は有効とする
                + "DISABLE smallint not null default 0, "
                //スケジュールの間隔を設定する項目群
                //ある項目に-1が設定されている場合、その単位ではチェックが行われない。
                + "YEAR int not null default -1,  "
                + "MONTH int not null default -1, "
                //DAY=99のときは月末とする
                + "DAY int not null default -1, -- DAY=99のときは月末とする\n  " 
                + "HOUR int not null default -1, "
                + "MINUTE int not null default -1, "
                + "SECOND int not null default -1, "
                //スケジュールを再実行するかの情報、0にした場合は一回きりとする
                + "CYCLE smallint not null default 0, "
                //次に投入するつもりの時刻のログ 
                + "NEXT_QUE datetime not null default CURRENT_TIMESTAMP,  "
                //実行するジョブのフルクラス名
                + "JOBCLASS varchar(2048) not null)";
        return rvalue;
    }

    /**
     * STAMP and MDATE both default to the insert time. Neither is updated by anything in this
     * table definition.
     */
    private String getCreateThemeTableSQL(){
        String rvalue 
                = " create table if not exists THEME ( "
                + " THEME_ID int primary key AUTO_INCREMENT, "
                + " STAMP datetime not null default CURRENT_TIMESTAMP, "
                + " MDATE datetime not null default CURRENT_TIMESTAMP, "
                //無効フラグ
                + " DISABLE smallint not null default 0, "
                //テーマ名
                + " THEME_NAME varchar(128) not null, "
                //テーマの本体が存在する外部データフォルダ名
                + " THEME_BASEDIR varchar(256) not null, " 
                //現在設定中のテーマなら1
                + " CURRENT smallint not null default 0 )";
                
        return rvalue;
    }
    
    /**
     * The key is the pair (LANGUAGE, TRANSLATE_KEY), so each key has one row per language.
     * Inserting the same pair twice is rejected by the primary key.
     */
    private String getCreateTranslateTableSQL(){
        String rvalue
                //翻訳前はこのキーが表示される
                = "Create Table if not exists TRANSLATE( "
                + "LANGUAGE varchar(32) not null,  "
                + "TRANSLATE_KEY varchar(2048) not null, "
                + "STAMP DATETIME not null default current_timestamp,  "
                + "MDATE DATETIME not null default current_timestamp,  "
                //無効フラグ
                + "DISABLE SMALLINT not null default 0,  "
                //表示する文字
                + "TRANSLATE_DATA varchar(2048),  "
                + "PRIMARY KEY (LANGUAGE, TRANSLATE_KEY)  )";
        
        return rvalue;
    }
    /**
     * The two %d placeholders become the defaults of USER_AUTH_LEVEl and ALLOW_UPPER_LEVEL once
     * String.format runs below. Any literal percent sign added to this string must be written as
     * %% or format will misread it.
     */
    private String getCreateMenuTableSQL(){
        String rvalue
                //メニューおよびサブメニューのキー名
                = "Create Table if not exists MENU( "
                + "MENU_KEY varchar(128) not null,  "
                + "STAMP DATETIME not null default current_timestamp,  "
                + "MDATE DATETIME not null default current_timestamp,  "
                //無効フラグ
                + "DISABLE SMALLINT not null default 0,  "
                //優先順位
                + "ORDINAL_WEIGHT int not null default 9999,  "
                 //メニューを表示する文字のリソースキー
                + "MENU_CAPTION_KEY varchar(256) not null, "
                //メニューを展開する先の子メニュー生成要求をするホルダーのID
                + "CONTENT_HOLDER_ID varchar(256),  "
                //画面遷移先のクラス名、またはそれを実装するホルダーのクラス名
                + "PAGE_CLASS varchar(1024),  "
                //ユーザの認証レベルを指定する。
                + "USER_AUTH_LEVEl smallint not null default %d,  "
                //コンテントの所有者よりも上位の権限が存在する場合も、それらに継承して子メニューを表示するか否か
                + "ALLOW_UPPER_LEVEL smallint not null default %d,  "
                //カレントコンテンツを置き換えるSectionクラスの識別用クラス名を登録   
                + "TARGET varchar(1024) not null,  "
                //メニュー操作でTARGETに置換するコンテンツ名をSECTIONで指定する。
                + "SECTION varchar(1024),  "
                + "HAS_ICON smallint not null default 0,  "
                + "PRIMARY KEY (MENU_KEY))";
        // The arguments must follow placeholder order: the auth level fills the first %d and
        // allowUpper fills the second.
        int auth = TorverioRoles.AUTH_LEVEL_USER;
        int allowUpper = TorverioMenu.ALLOW_UPPER_LEVEL;
        rvalue = String.format(rvalue,auth, allowUpper);
        
        return rvalue;
    }
    
    /**
     * The key pairs the holder id with its class, so one CONTENT_HOLDER_ID may appear with several
     * classes. MENU.CONTENT_HOLDER_ID holds such an id, but no foreign key links the two tables.
     */
    private String getCreateContentHolderTableSQL(){
        String rvalue
                //メニューを構成するコンテントをホールドするために用意したコンテナのキー
                = "Create Table if not exists CONTENT_HOLDER( "
                + "CONTENT_HOLDER_ID varchar(256) not null,  "
                + "STAMP DATETIME not null default current_timestamp,  "
                + "MDATE DATETIME not null default current_timestamp,  "
                //無効フラグ
                + "DISABLE SMALLINT not null default 0,  "
                //メニューを構成する際のコンテンツ作成元となるクラス
                + "CONTENT_HOLDER_CLASS varchar(1024) not null,  "
                + "PRIMARY KEY (CONTENT_HOLDER_ID, CONTENT_HOLDER_CLASS))";
        
        return rvalue;
    }
    
}
