/*
 * Base class for the site's pages. The constructor registers the default menus and runs plugin
 * discovery once per application. It sends the request to the Installer when no enabled user
 * exists. Otherwise it builds the shared layout: top and sub menu bars, footer, a main section, a
 * logo link, titles and a user panel. The main section's class comes from the session by name and
 * is created reflectively. Plugin discovery walks the compiled classes under WEB-INF/classes in
 * two passes, then installs the external plugins listed in the Plugin table.
 */
package org.torverio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.RestartResponseException;
import org.apache.wicket.markup.head.CssHeaderItem;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.request.resource.ContextRelativeResourceReference;
import org.torverio.admin.Admin;
import org.torverio.admin.plugin.PluginInstallUtil;
import org.torverio.admin.plugin.data.Plugin;
import org.torverio.admin.users.UserPanel;
import org.torverio.admin.users.data.User;
import org.torverio.components.MenuBarPanel;
import org.torverio.components.ResponsibleMenuBarPanel;
import org.torverio.components.TorverioMenu;
import org.torverio.datawrapper.TorverioDatabaseException;
import org.torverio.datawrapper.Jdbc;
import org.torverio.datawrapper.Table;
import org.torverio.index.Index;
import org.torverio.installer.Installer;
import org.torverio.plugin.description.Description;

/**
 * WEBサイトのWebPage実装用スーパークラス
 *
 * <p>
 * 全てのページは当クラスを継承して作成を行う.
 *
 */
public abstract class TorverioPage extends WebPage implements IMenuRegister, ISentenceProvider {

    /**
     * トップメニュー変更用HTMLコンポーネントID
     */
    public static final String ID_TOP_MENU = "topMenu";
            
    /**
     * サブメニュー変更用HTMLコンポーネントID
     */
    public static final String ID_SUB_MENU = "subMenu";

    /**
     * ページタイトル
     */
    private static final String APPLICATION_TITLE = "Torverio Business";

    /**
     * シリアルバージョンナンバー
     */
    private static final long serialVersionUID = 1L;

    /**
     * アプリケーションロゴ
     */
    private final Image logo;

    /**
     * アプリケーションタイトル
     */
    private final Link appTitle;

    /**
     * ヘッダのタイトル部分 Ajaxによる書き換えは現在サポートしておらず、ブラウザ画面更新でのみ書き換えを行う.
     */
    private final Label pageTitleHead;

    /**
     * トップメニューコンポーネント
     */
    public ResponsibleMenuBarPanel topMenu;

    /**
     * サブメニューコンポーネント
     */
    public MenuBarPanel subMenu;

    /**
     * セクションコンポーネント セクションとは画面のメイン領域を指す
     */
    private TorverioPanel section;

    /**
     * メイン領域にページタイトルを表示するためのラベルフィールド
     */
    private Label pageTitleBody;

    /**
     * フッターコンポーネント
     */
    private final FooterPanel footerPanel;

    /**
     * Panel for the current user's controls; the constructor makes it render its markup id, which
     * Wicket needs for Ajax replacement.
     */
    private final UserPanel userControl;

    /**
     * コンストラクタ
     *
     * @param parameters
     */
    public TorverioPage(PageParameters parameters) {
        super(parameters);
        // registMenus is an overridable call made from the constructor, so an override runs before
        // the subclass's own fields are initialized.
        registMenus();

        // Plugin discovery runs before the admin check, so it happens even for a request that ends
        // up redirected to the Installer. After the first completed run, the application's
        // initialized flag makes it return at once.
        initPlugins();
        //管理者が未登録の場合はインストーラへ移動する
        if (!isAdminRecorded()) {
            // RestartResponseException aborts construction here, so none of the components below
            // exist for this request and the Installer page is rendered instead.
            throw new RestartResponseException(Installer.class);
        }

        /**
         * トップメニュー
         */
        //MenuBarPanelを生成
        topMenu = new ResponsibleMenuBarPanel(ID_TOP_MENU, this);
        add(topMenu);

        /**
         * サブメニュー
         */
        subMenu = new MenuBarPanel(ID_SUB_MENU, this);
        add(subMenu);

        /**
         * フッター
         */
        footerPanel = new FooterPanel("footerPanel");
        add(footerPanel);

        //最初に表示するセクションを決定する
        TorverioSession currentSession = (TorverioSession) getSession();
        // Hook that can change the session's section class before the lines below read it.
        defineInitialSection(currentSession);

        System.out.println("Section = "+currentSession.getSectionClassName());
        // The session reports a missing section class as the text "null", not as a null reference.
        // In that case, or when the named class cannot be made, Description fills the section.
        if (!currentSession.getSectionClassName().equals("null")){
            try {
                // The section class must extend TorverioContentHolder and declare a public
                // constructor taking (String, TorverioPage). It receives the component id "section"
                // and this page.
                section = (TorverioContentHolder) Class.forName(currentSession.getSectionClassName()).getConstructor(String.class, TorverioPage.class).newInstance("section",this);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
                // A failed reflective creation is only logged; the page still renders, with
                // Description as its section.
                section = new Description("section", this);
            }
        }else{
            section = new Description("section", this);
        }

        add(section);

        // The link's model holds the value of getAppTitle() taken at construction. Clicks go to
        // the overridable appTitleClicked.
        appTitle = new Link("appTitle", Model.of(getAppTitle())) {
            @Override
            public void onClick() {
                appTitleClicked();
            }
        };
        // The logo sits inside the title link, so clicking it acts the same as clicking the title.
        // Its file is resolved through getThemePath, which queries the THEME table.
        logo = new Image("logo", getThemeReference("Logo.png"));
        appTitle.add(logo);

        add(appTitle);

        // With the default getPageTitle this reads "Torverio Business | Torverio Business".
        // getPageTitle is called during construction, so an override runs before the subclass's
        // own field initializers and must not depend on them.
        pageTitleHead = new Label("pageTitleHead", Model.of(APPLICATION_TITLE + " | " + getPageTitle()));
        add(pageTitleHead);

        pageTitleBody = new Label("pageTitleBody",Model.of(getPageTitle()));
        add(pageTitleBody);
        
        userControl = new UserPanel("userControl",this);
        userControl.setOutputMarkupId(true);
        add(userControl);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        // The stylesheet path is looked up again on each render, so a change to the current THEME
        // row takes effect on the next render without rebuilding the page.
        final ContextRelativeResourceReference cssFile = new ContextRelativeResourceReference(getThemePath("style.css"), false);
        CssHeaderItem cssItem = CssHeaderItem.forReference(cssFile);
        response.render(cssItem);
    }
    
    /**
     * Empty hook called once from the constructor, after the footer is added and before the
     * section is created. An override can set or remove the session's section class to choose what
     * the constructor builds.
     */
    protected void defineInitialSection(TorverioSession session) {
    }
    
    public String getThemePath(String filename){
        // Default theme directory. It is used on the Installer page, and whenever the query yields
        // no row or throws. Only the exact Installer class skips the query; a subclass of
        // Installer still reads the THEME table.
        String rvalue = "WEB-INF/theme/default";
        if (getClass() != Installer.class) {
            String cmd = "select THEME_BASEDIR from THEME where CURRENT = 1 ";
            try (ResultSet rs = getJdbc().select(cmd)) {
                // Only the first row with CURRENT = 1 is used. Example: a THEME_BASEDIR of
                // WEB-INF/theme/blue makes getThemePath("Logo.png") return
                // WEB-INF/theme/blue/Logo.png. With no such row the result is
                // WEB-INF/theme/default/Logo.png.
                if (rs != null && rs.next()) {
                    rvalue = rs.getString("THEME_BASEDIR");
                }
            } catch (SQLException ex) {
                Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return rvalue + "/" + filename;
    }
    
    public final ContextRelativeResourceReference getThemeReference(String filename){
        return new ContextRelativeResourceReference(getThemePath(filename), false);
    }
    
    /**
     * Counts user rows whose Disable column equals "0", without looking at any role, and returns
     * false only when that count is below one. The table is created or altered first, so the count
     * also works on a fresh database.
     */
    protected boolean isAdminRecorded(){
        // Starts as true, so a TorverioDatabaseException leaves the result true and the
        // constructor does not redirect to the Installer.
        boolean rvalue = true;
        try {
            User user = new User();
            user.alterOrCreateTable(this);
            user.unselectAllColumn();
            int adminCount = user.getCount(user.UserId.setSelectable(true),user.Disable.sameValueOf("0"));
            if (adminCount < 1) {
                rvalue = false;
            }
        } catch (TorverioDatabaseException ex) {
            Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }

    /**
     * 現在のセッションを取得する
     *
     * @return 現在のセッション
     */
    public TorverioSession getCurrentSession() {
        return (TorverioSession) getSession();
    }

    /**
     * ページ毎にFirts Level Titleを返す
     *
     * @return
     */
    public String getPageTitle() {
        return APPLICATION_TITLE;
    }

    /**
     * Cast from Wicket to TorverioApplication
     *
     * @return
     */
    public TorverioApplication getTorverioApplication() {
        return (TorverioApplication) super.getApplication();
    }

    /**
     * ロゴ領域で表示するアプリケーションタイトルを返す
     *
     * @return
     */
    public String getAppTitle() {
        return APPLICATION_TITLE;
    }

    /**
     * ロゴ領域をクリックされたときの挙動
     */
    public void appTitleClicked() {
        setResponsePage(getTorverioApplication().getHomePage());
    }

    @Override
    public Jdbc getJdbc() {
        return ((TorverioApplication)getApplication()).getJdbc();
    }

    @Override
    public String getSentence(String sentenceKey) {
        return ((TorverioApplication) getApplication()).getSentence(sentenceKey);
    }

    /**
     * <p>
     * メニューを登録する.
     *
     * <p>
     * MENUテーブルが存在する場合、標準のメニューを登録する.
     *
     * <p>
     * JDBC経由での接続や接続時の情報はClearfyApplicationが保持するため、TorverioPageはその委譲で登録するにとどまる.
     */
    public void registMenus() {
        if (getJdbc().isExistTable("MENU")) {
            // Home entry for Index at guest level and admin entry for Admin at management-user
            // level. Both go to the top menu bar, have no section class and use a menu image.
            registMenu("index", "ホーム", TorverioMenu.ORDINAL_WEIGHT_PRIMARY, ID_TOP_MENU, TorverioPage.class, TorverioRoles.AUTH_LEVEL_GUEST, TorverioMenu.ALLOW_UPPER_LEVEL, Index.class, null, true);
            registMenu("admin", "管理", TorverioMenu.ORDINAL_WEIGHT_SYSTEM_SETTING, ID_TOP_MENU, TorverioPage.class, TorverioRoles.AUTH_LEVEL_MANAGEMENT_USER, TorverioMenu.ALLOW_UPPER_LEVEL, Admin.class, null, true);
        }
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId, Class pageClass, int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass, boolean hasMenuImage) {
        getTorverioApplication().registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass, hasMenuImage);
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId, Class pageClass, int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass) {
        getTorverioApplication().registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass);
    }

    /**
     * Absolute path of WEB-INF/classes, set by initPlugins before either scan runs. checkTables
     * and checkInitDatas cut this prefix off file paths to get class names.
     */
    private String rootPath = "";
    private void initPlugins(){
        // The flag lives on the application, so discovery is shared by all sessions. It is set
        // only after both phases end, so a page constructed before then, or after a runtime
        // exception here, runs discovery again.
        if (((TorverioApplication)getApplication()).isInitialized()){
            return;
        }
        System.out.println("======= 組み込みプラグインの検出と初期化 ======");
        rootPath = ((TorverioApplication)getApplication()).getRealPath("/WEB-INF/classes");
        File f = new File(rootPath);
        // First pass: initDb on each matching initializer class. Second pass: initDb again, then
        // menu registration and a Plugin row for each class. Every initDb of the first pass
        // finishes before any menu is registered or Plugin row merged.
        checkTables(f);
        checkInitDatas(f);
        System.out.println("======= ここまで ======");
        System.out.println();
        System.out.println("======= 外部プラグインの検出と初期化 ======");
        Plugin plugin = new Plugin();
        plugin.setJdbcSupplier(this);
        // External plugins are the Plugin rows with External = "1". PluginPackage holds a file
        // name under WEB-INF/lib, which is resolved to a real path before installation. A null
        // result set skips this phase, but the initialized flag is still set.
        ResultSet rs = plugin.select(plugin.External.sameValueOf("1"));
        if (rs != null){
            try (rs) {
                PluginInstallUtil util = new PluginInstallUtil(this);
                while (rs.next()){
                    String fname = plugin.PluginPackage.of(rs);
                    fname = ((TorverioApplication)getApplication()).getRealPath("/WEB-INF/lib/"+fname);
                    System.out.println(fname);
                    util.installPlugin(getJdbc(), fname);
                }
            } catch (SQLException ex) {
                // An SQLException ends the loop, so the remaining external plugins are not
                // installed; the exception is only logged.
                Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("======= ここまで ======");
        ((TorverioApplication)getApplication()).setInitialized(true);
    }

    private boolean checkInitDatas(File f){
        boolean rvalue = false;
        File[] children = f.listFiles();
        for(File child:children){
            if (child.isDirectory()){checkInitDatas(child);}
            else if (child.getName().endsWith(".class")){
                String cname = child.getAbsolutePath();
                // Example: with rootPath /app/WEB-INF/classes, the file
                // /app/WEB-INF/classes/org/torverio/Foo.class first becomes
                // org/torverio/Foo.class. The +1 drops the separator. It then becomes
                // org.torverio.Foo.class and finally org.torverio.Foo. A nested class file
                // Foo$Bar.class yields org.torverio.Foo$Bar, which Class.forName accepts.
                cname = cname.substring(rootPath.length()+1);
                cname = cname.replace(File.separator, ".");
                cname = cname.replace(".class", "");
                mergeInitDatas(cname);
            }
        }
        return rvalue;
    }

    private void mergeInitDatas(String cname){
        try {
            // Class.forName loads and initializes every class found under WEB-INF/classes, so the
            // static initializers of all those classes run here, not only those of initializers.
            Class cls = Class.forName(cname);
            // InitializerBase itself is skipped. A class matches only when its direct superclass
            // is InitializerBase or it declares IInitializer among its own interfaces, compared by
            // name. A class two levels below InitializerBase, or one inheriting IInitializer only
            // through a superclass, is not matched.
            if (cls.getName().equals(InitializerBase.class.getName())){
                return;
            }
            boolean match = false;
            if (cls.getSuperclass() != null){
                if (cls.getSuperclass().getName().equals(InitializerBase.class.getName())){
                    match = true;
                }
            }
            if (!match){
                Class[] infs = cls.getInterfaces();
                for(Class inf:infs){
                    if (inf.getName().equals(IInitializer.class.getName())){
                        match = true;
                        break;
                    }
                }
            }
            if (match){
                // newInstance needs an accessible no-argument constructor. A matching abstract
                // class fails with InstantiationException, which is logged, and that class is
                // skipped.
                IInitializer initializer = (IInitializer)cls.newInstance();
                initializer.setJdbcBinder(this);
                initializer.initDb();
                Logger.getLogger(getClass().getName()).log(Level.INFO, "*** merge init datas *** "+cname);
                initializer.registMenus();
                Logger.getLogger(getClass().getName()).log(Level.INFO, "*** menu registration *** "+cname);
                // The plugin is recorded with its plugin name as both package and name, its
                // version, the current time as Mdate and Disable 0. The initializer serves as the
                // Jdbc supplier.
                Plugin plugin = new Plugin();
                plugin.setJdbcSupplier(initializer);
                plugin.merge(plugin.PluginPackage.setValue(initializer.getPluginName()),plugin.PluginName.setValue(initializer.getPluginName()),plugin.PluginVersion.setValue(initializer.getVersion()),plugin.Mdate.setValue(Timestamp.valueOf(LocalDateTime.now())),plugin.Disable.setValue((short)0));
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * Same walk as checkInitDatas, but each matching class only gets initDb; this is the first of
     * the two passes started from initPlugins.
     */
    private boolean checkTables(File f){
        boolean rvalue = false;
        File[] children = f.listFiles();
        for(File child:children){
            if (child.isDirectory()){checkTables(child);}
            else if (child.getName().endsWith(".class")){
                String cname = child.getAbsolutePath();
                cname = cname.substring(rootPath.length()+1);
                cname = cname.replace(File.separator, ".");
                cname = cname.replace(".class", "");
                createDataTables(cname);
            }
        }
        return rvalue;
    }

    private void createDataTables(String cname){
        try {
            // Uses the same matching rule as mergeInitDatas, so initDb runs twice for each matched
            // class in one discovery run and must tolerate being repeated.
            Class cls = Class.forName(cname);
            if (cls.getName().equals(InitializerBase.class.getName())){
                return;
            }
            boolean match = false;
            if (cls.getSuperclass() != null){
                if (cls.getSuperclass().getName().equals(InitializerBase.class.getName())){
                    match = true;
                }
            }
            if (!match){
                Class[] infs = cls.getInterfaces();
                for(Class inf:infs){
                    if (inf.getName().equals(IInitializer.class.getName())){
                        match = true;
                        break;
                    }
                }
            }
            if (match){
                IInitializer initializer = (IInitializer)cls.newInstance();
                initializer.setJdbcBinder(this);
                initializer.initDb();
                Logger.getLogger(getClass().getName()).log(Level.INFO, "*** Plugin initialize *** "+cname);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(TorverioPage.class.getName()).log(Level.SEVERE, null, ex);
        }
 
    }
    /**
     * テーブルMENUの存在を確認する
     *
     * 現在は常にfalseを返す
     *
     * @return テーブルの存在の有無
     */
    private boolean isMenuTableExist() {
        return false;
    }

    /**
     * 現在の言語設定を返す
     *
     * @return 現在の言語設定
     */
    public String getLanguage() {
        return getTorverioApplication().getLanguage();
    }
    
    @Override
    public Locale getLocale() {
        // Returns the application-wide locale, so every page uses the same locale regardless of
        // the session.
        return getTorverioApplication().getLocale();
    }
    
    @Override
    public void bindJdbc(Table... tables) {
        getTorverioApplication().bindJdbc(tables);
    }
}
