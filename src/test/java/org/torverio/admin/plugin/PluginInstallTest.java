/*
 * Runs the plugin scenario inside a fresh URLClassLoader. The outer test loads WebAppTest and
 * Scenario through that loader, starts the application by reflection, runs Scenario.run, and stops
 * the application in a finally block. Scenario compiles a one-class plugin, uploads it as a jar,
 * and checks the jar file, the PLUGIN row, the HELLO table and the hello menu. It then builds a
 * new application on the same webapp directory and checks that the menu and table come back.
 */
package org.torverio.admin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.Test;
import org.torverio.TorverioApplication;
import org.torverio.WebAppTest;

/**
 * Uploading a plugin jar on the plugin manager's screen, and its reinstallation at the next start.
 * PluginInstallView and PluginInstallUtil cast their class loader to URLClassLoader, as a servlet
 * container's web application loader is; the JVM's class path loader is not one, so the
 * application runs here in a URLClassLoader of the test's class path.
 */
class PluginInstallTest {

    /**
     * Plugin source whose initDb creates HELLO and whose registMenus adds a menu keyed hello under
     * subMenu that targets Admin; its remove methods do nothing.
     */
    static final String SOURCE = "package com.example.hello;\n"
            + "public class Initializer extends org.torverio.InitializerBase {\n"
            + "  public String getVersion() { return \"1.0.0\"; }\n"
            + "  public void initDb() { getJdbc().execute(\"create table if not exists HELLO(ID int)\"); }\n"
            + "  public void registMenus() { registMenu(\"hello\", \"ハロー\", 900, \"subMenu\","
            + " org.torverio.admin.Admin.class, 2, 1, org.torverio.admin.Admin.class, null); }\n"
            + "  public void mergeInitialData() {}\n  public void removeDb() {}\n  public void removeMenus() {}\n}\n";

    @Test
    void anUploadedPluginGetsItsRowTableAndMenuAlsoAfterARestart() throws Throwable {
        String[] classpath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[classpath.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = Paths.get(classpath[i]).toUri().toURL();
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The parent is the platform loader, so the test's own classes, WebAppTest's static fields
        // included, load a second time inside this loader instead of being shared with the outer
        // copies.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> harness = loader.loadClass(WebAppTest.class.getName());
            // These are methods declared on the reloaded WebAppTest, a different Class object from
            // the outer one; setAccessible lets reflection call them whatever their access.
            Method start = harness.getDeclaredMethod("startApplication");
            Method stop = harness.getDeclaredMethod("stopApplication");
            start.setAccessible(true);
            stop.setAccessible(true);
            start.invoke(null);
            try {
                // Loading Scenario by name through the new loader makes run use the tester and
                // application that the reflective start set up there.
                loader.loadClass(Scenario.class.getName()).getMethod("run").invoke(null);
            } finally {
                stop.invoke(null);
            }
        } catch (InvocationTargetException ex) {
            // Reflection wraps a failed assertion, so rethrowing the cause reports the real
            // failure.
            throw ex.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    public static class Scenario extends WebAppTest {

        /** Compiles the plugin's one Initializer and packs it as a jar named after its package. */
        static File pluginJar() throws Exception {
            Path dir = Files.createTempDirectory("plugin");
            Path source = dir.resolve("com/example/hello/Initializer.java");
            Files.createDirectories(source.getParent());
            Files.writeString(source, SOURCE);
            // Compiles against the test's class path so InitializerBase and Admin resolve, and a
            // nonzero exit from the compiler fails the test.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-cp", System.getProperty("java.class.path"), "-encoding", "UTF-8", source.toString()));
            File jar = dir.resolve("com.example.hello-1.0.jar").toFile();
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
                out.putNextEntry(new JarEntry("com/example/hello/Initializer.class"));
                out.write(Files.readAllBytes(dir.resolve("com/example/hello/Initializer.class")));
            }
            return jar;
        }

        /**
         * Returns the first column of the first row, so the SQL must return at least one row, as
         * count(*) does.
         */
        static int count(String sql) throws Exception {
            try (ResultSet rs = jdbc().select(sql)) {
                rs.next();
                return rs.getInt(1);
            }
        }

        public static void run() throws Exception {
            install();
            signIn(ADMIN, ADMIN_PASSWORD);
            clickMenu("管理");
            clickMenu("プラグイン管理");
            tester.assertComponent("section", PluginInstallView.class);
            FormTester form = tester.newFormTester("section:uploadForm");
            form.setFile("fileUploadField", new org.apache.wicket.util.file.File(pluginJar()), "application/java-archive");
            tester.executeAjaxEvent("section:uploadForm:submitButton", "click");
            // After the upload the jar lies in WEB-INF/lib of the webapp directory, a PLUGIN row
            // named after the package has EXTERNAL = 1, and initDb has created HELLO.
            assertTrue(webapp.resolve("WEB-INF/lib/com.example.hello-1.0.jar").toFile().isFile());
            assertEquals(1, count("select count(*) from PLUGIN where PLUGIN_NAME = 'com.example.hello'"
                    + " and PLUGIN_PACKAGE = 'com.example.hello-1.0.jar' and EXTERNAL = 1"));
            assertTrue(jdbc().isExistTable("HELLO"));
            clickMenu("管理");
            assertTrue(tester.getLastResponseAsString().contains("id=\"hello\""));

            // A restart empties MENU; the first page installs the external plugin again.
            jdbc().execute("drop table HELLO");
            // Keeps the old application so that the new one reads the same init parameters.
            TorverioApplication stopped = application;
            tester.destroy();
            application = new TorverioApplication() {
                @Override
                public String getInitParameter(String key) {
                    return stopped.getInitParameter(key);
                }
            };
            // A new tester on the same webapp path. HELLO was dropped before this, so finding it
            // afterwards shows the reinstall created it again.
            tester = new WicketTester(application, webapp.toString());
            signIn(ADMIN, ADMIN_PASSWORD);
            clickMenu("管理");
            assertTrue(tester.getLastResponseAsString().contains("id=\"hello\""));
            assertTrue(jdbc().isExistTable("HELLO"));
        }
    }
}
