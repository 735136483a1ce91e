/*
 * Runs the web application: init sets up encodings and CSS handling, builds the app-server
 * environment, starts embedded H2 servers, prepares the menu and translation tables, and starts a
 * job scheduler. getJdbcUrl uses the TCP port recorded by startDatabase, so the database must
 * start before getJdbc is used; init keeps that order. getSentence returns translated text for the
 * configured language through a size-capped cache, reading the translation table and adding
 * unknown keys to it. onDestroy stops the scheduler and both database servers.
 */
package org.torverio;

import java.net.URLClassLoader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.authroles.authentication.AbstractAuthenticatedWebSession;
import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.resource.CssUrlReplacer;
import org.torverio.admin.l10n.CacheTranslate;
import org.torverio.datawrapper.Jdbc;
import org.torverio.datawrapper.Table;
import org.torverio.datawrapper.Translate;
import org.torverio.index.Index;
import org.torverio.menu.data.Menu;
import org.torverio.plugin.scheduler.JobScheduler;
import org.torverio.zzdeplicated.server.AppServer;

public class TorverioApplication extends AuthenticatedWebApplication implements IMenuRegister, ISentenceProvider {

    public static final int SERVER_TYPE_UNKNOWN = 999;
    public static final int DATABASE_STOPED = 0;
    public static final int DATABASE_RUNNING = 1;
    public static final String DATABASE_MODE_TCP = "tcp";
    public static final String DATABASE_MODE_HTTP = "http";
    /**
     * Replaced in init by the "JdbcDriverName" init parameter before startDatabase loads it, so
     * this default holds only until init runs.
     */
    protected static String JDBC_DRIVER_NAME = "org.h2.Driver";
    protected org.h2.tools.Server httpDbServer;
    protected org.h2.tools.Server tcpDbServer;
    protected int dbStatus = DATABASE_STOPED;
    /**
     * Stays 0 until startDatabase reads a non-empty "tcpPort" parameter; getJdbcUrl formats
     * whatever value is here.
     */
    protected int jdbcTcpPort = 0;
    protected int jdbcHttpPort = 0;
    private String language = "";
    private AppServer appServer;
    private URLClassLoader pluginClassLoader;
    private JobScheduler jobScheduler;
    private boolean initialized = false;
    private Translate translate;
    private CacheTranslate cacheTranslate;
    private MenuRegister menuRegister;

    @Override
    public Class<? extends WebPage> getHomePage() {
        return Index.class;
    }

    @Override
    public void init() {
        // The framework's own setup runs before the settings below are changed.
        super.init();
        getApplicationSettings().setUploadProgressUpdatesEnabled(true);
        this.getResourceSettings().setCssCompressor(new CssUrlReplacer());
        Logger.getLogger(TorverioApplication.class.getName()).info("Application initializing.");
        appServer = AppServer.createEnvironment(getRealPath("/"));
        getRequestCycleSettings().setResponseRequestEncoding("UTF-8");
        getMarkupSettings().setDefaultMarkupEncoding("UTF-8");
        JDBC_DRIVER_NAME = getInitParameter("JdbcDriverName");
        startDatabase();
        // registMenu delegates here, so menu registration works only once init has reached this
        // point.
        menuRegister = new MenuRegister(this);
        Menu menu = new Menu();
        // The menu table is created or altered and then emptied on every start, so menu rows come
        // only from registrations made in the current run.
        menu.alterOrCreateTable(this);
        menu.truncate();
        // getLocale expects this value as language and country joined by an underscore.
        language = getInitParameter("LANG");
        translate = new Translate();
        translate.alterOrCreateTable(this);
        // Started after startDatabase because the scheduler receives a Jdbc built from the TCP
        // port.
        startScheduler();
        // Created last; getSentence reads this cache, so it cannot serve sentences before init
        // finishes.
        cacheTranslate = new CacheTranslate();
    }

    public String getLanguage() {
        return language;
    }

    public Locale getLocale() {
        String lng = getLanguage();
        // For "en_US" this yields "en" and "US"; a value with no underscore makes indexOf return
        // -1 and substring(0, -1) throws.
        String langcode = lng.substring(0, lng.indexOf("_"));
        String countrycode = lng.substring(lng.indexOf("_") + 1);
        return new Locale(langcode, countrycode);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean b) {
        initialized = b;
    }

    public void startScheduler() {
        jobScheduler = new JobScheduler(getJdbc());
        jobScheduler.start();
    }

    public void stopScheduler() {
        jobScheduler.stopJobScheduler();
    }

    public void startDatabase() {
        try {
            // Reset first so a failure before either server starts leaves the status at stopped.
            dbStatus = DATABASE_STOPED;
            Class.forName(JDBC_DRIVER_NAME);
            String httpPort = getInitParameter("httpPort");
            // Each server starts only when its port parameter is non-empty; with httpPort "" and
            // tcpPort "9092" only the TCP server runs, jdbcTcpPort becomes 9092 and the status
            // becomes running.
            if (httpPort.length() > 0) {
                jdbcHttpPort = Integer.valueOf(httpPort);
                httpDbServer = org.h2.tools.Server.createWebServer("-webPort", httpPort).start();
                dbStatus = DATABASE_RUNNING;
            }
            String tcpPort = getInitParameter("tcpPort");
            if (tcpPort.length() > 0) {
                jdbcTcpPort = Integer.valueOf(tcpPort);
                tcpDbServer = org.h2.tools.Server.createTcpServer("-tcpPort", tcpPort).start();
                dbStatus = DATABASE_RUNNING;
            }
        } catch (SQLException | ClassNotFoundException ex) {
            // Errors are only logged, so dbStatus keeps whatever value was reached before the
            // failure.
            Logger.getLogger(TorverioApplication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void stopDatabase() {
        // The scheduler holds a Jdbc pointing at the TCP server, so it is stopped along with the
        // servers; the null checks cover servers whose port parameter was empty.
        if (jobScheduler != null) {
            jobScheduler.stopJobScheduler();
        }
        if (httpDbServer != null) {
            httpDbServer.stop();
        }
        if (tcpDbServer != null) {
            tcpDbServer.stop();
        }
        dbStatus = DATABASE_STOPED;
    }

    @Override
    public void onDestroy() {
        stopDatabase();
    }

    public org.h2.tools.Server getDatabaseServer() {
        // Only the TCP server is returned; the web console server is not exposed here.
        return tcpDbServer;
    }

    public int getDatabaseStatus() {
        return dbStatus;
    }

    public String getJdbcUrl() {
        // With port 9092, real path "/srv/app/WEB-INF/h2db" and file name "main", the result is
        // "jdbc:h2:tcp:localhost:9092//srv/app/WEB-INF/h2db/main".
        String realpath = getRealPath("/WEB-INF/h2db");
        realpath = realpath + "/" + getInitParameter("h2dbFileName");
        String fmt = "jdbc:h2:tcp:localhost:%d/%s";
        fmt = String.format(fmt, jdbcTcpPort, realpath).trim();
        return fmt;
    }

    @Override
    public Jdbc getJdbc() {
        // Each call builds a new Jdbc for the current URL.
        return new Jdbc(getJdbcUrl());
    }

    @Override
    public synchronized String getSentence(String sentenceKey) {
        // Synchronized, since every request thread shares the one Translate object and its values.
        // The cache is dropped as a whole once it holds 10000 entries.
        if (cacheTranslate.size() > 9999) {
            cacheTranslate.clear();
        }
        // newlines are stored escaped as "\\n" in keys and translations
        while (sentenceKey.contains("\n")) {
            sentenceKey = sentenceKey.replace("\n", "\\n");
        }
        // The key itself is the fallback when no row is found, the table is absent or the query
        // fails.
        String rvalue = sentenceKey;
        // Cache entries are keyed by the escaped key together with the current language.
        String cache = cacheTranslate.get(sentenceKey, getLanguage());
        if (null != cache) {
            rvalue = cache;
        } else {
            if (!translate.isExist()) {
                // Returned uncached and still escaped when the translation table does not exist.
                return sentenceKey;
            }
            // The Translate object keeps column state between calls, so the selection is reset
            // before each query.
            translate.unselectAllColumn();
            ResultSet rs = translate.select(
                    translate.TranslateData.setSelectable(true),
                    translate.TranslateKey.sameValueOf(sentenceKey),
                    translate.Language.sameValueOf(this.language)
            );
            if (null != rs) {
                try (rs) {
                    if (rs.next()) {
                        rvalue = translate.TranslateData.of(rs);
                    } else {
                        // An unknown key is stored with its own text as the translation, so a
                        // later lookup finds a row and the key is listed for translating.
                        translate.clearValues();
                        translate.Language.setValue(this.language);
                        translate.TranslateData.setValue(sentenceKey);
                        translate.TranslateKey.setValue(sentenceKey);
                        translate.merge();
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(TorverioApplication.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Escapes are turned back into real newlines before caching, so a key "a\nb" stored as
            // "a\\nb" is returned and cached as "a\nb".
            while (rvalue.contains("\\n")) {
                rvalue = rvalue.replace("\\n", "\n");
            }
            cacheTranslate.set(sentenceKey, getLanguage(), rvalue);
        }
        return rvalue;
    }

    @Override
    protected Class<? extends AbstractAuthenticatedWebSession> getWebSessionClass() {
        return TorverioSession.class;
    }

    @Override
    protected Class<? extends WebPage> getSignInPageClass() {
        return Index.class;
    }

    public String getRealPath(String path) {
        return getServletContext().getRealPath(path);
    }

    public AppServer getApplicationServer() {
        return appServer;
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId,
            Class pageClass, int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass, boolean hasMenuImage) {
        // Delegates to the MenuRegister created in init.
        menuRegister.registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass, hasMenuImage);
    }

    @Override
    public void registMenu(String MenuId, String MenuCaptionKey, int ordinal, String contentHolderId, Class pageClass,
            int AuthLevel, int allowUpperLevel, Class targetClass, Class sectionClass) {
        menuRegister.registMenu(MenuId, MenuCaptionKey, ordinal, contentHolderId, pageClass, AuthLevel, allowUpperLevel, targetClass, sectionClass);
    }

    @Override
    public void bindJdbc(Table... tables) {
        for (Table table : tables) {
            // Every table gets this application as its JDBC supplier and an alias derived from the
            // configured language.
            table.setJdbcSupplier(this);
            table.setAliasFromLogicalName(getLanguage());
        }
    }

}
