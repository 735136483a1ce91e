package org.torverio;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.torverio.components.TorverioMenu;
import org.torverio.datawrapper.Jdbc;
import org.torverio.index.Index;
import org.torverio.installer.Installed;
import org.torverio.login.Login;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the web application as web.xml configures it, for WicketTester: on a copy of
 * src/main/webapp whose WEB-INF/classes are the compiled classes, with a new database whose H2 server
 * listens on a free port of this machine. Each test class gets its own application.
 */
public abstract class WebAppTest {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "secret1";

    protected static WicketTester tester;
    protected static TorverioApplication application;
    protected static Path webapp;

    @BeforeAll
    static void startApplication() throws Exception {
        webapp = Files.createTempDirectory("torverio");
        Path source = Paths.get("src/main/webapp");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = webapp.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(webapp.resolve("WEB-INF/h2db"));
        Files.createDirectories(webapp.resolve("WEB-INF/lib"));
        Files.createSymbolicLink(webapp.resolve("WEB-INF/classes"),
                Paths.get(TorverioApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        Map<String, String> params = new HashMap<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("init-param");
        for (int i = 0; i < list.getLength(); i++) {
            Element param = (Element) list.item(i);
            params.put(param.getElementsByTagName("param-name").item(0).getTextContent(),
                    param.getElementsByTagName("param-value").item(0).getTextContent());
        }
        params.put("tcpPort", String.valueOf(freePort()));
        params.put("httpPort", "");
        application = new TorverioApplication() {
            @Override
            public String getInitParameter(String key) {
                return params.get(key);
            }
        };
        tester = new WicketTester(application, webapp.toString());
    }

    @AfterAll
    static void stopApplication() {
        tester.destroy();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The application's database, as its pages reach it. */
    protected static Jdbc jdbc() {
        return application.getJdbc();
    }

    /** Fills the installer's form, as a new user does on the first page. */
    protected static void install(String password, String confirmation) {
        tester.startPage(Index.class);
        FormTester form = tester.newFormTester("section:userForm");
        form.setValue("userId", ADMIN);
        form.setValue("userEmail", "admin@example.com");
        form.setValue("userPassword", password);
        form.setValue("userPasswordConfirm", confirmation);
        form.submit("userFormSubmit");
    }

    /** Installs the admin and leads to the Login page, through the Installed page. */
    protected static void install() {
        install(ADMIN_PASSWORD, ADMIN_PASSWORD);
        tester.assertRenderedPage(Installed.class);
        tester.newFormTester("section:frmInstalled").submit("btnSubmit");
        tester.assertRenderedPage(Login.class);
    }

    /** Clicks the menu with this caption on the page last rendered, as a user does. */
    protected static void clickMenu(String caption) {
        TorverioMenu menu = tester.getLastRenderedPage().visitChildren(TorverioMenu.class,
                (TorverioMenu m, IVisit<TorverioMenu> visit) -> {
                    if (m.get("torverioMenuLink:torverioMenuCaption").getDefaultModelObjectAsString().equals(caption)) {
                        visit.stop(m);
                    }
                });
        tester.clickLink(menu.get("torverioMenuLink"));
    }

    /** Signs in on the Login page's form. */
    protected static void signIn(String account, String password) {
        tester.startPage(Login.class);
        FormTester form = tester.newFormTester("section:loginForm");
        form.setValue("loginId", account);
        form.setValue("loginPassword", password);
        form.submit("submit");
    }
}
