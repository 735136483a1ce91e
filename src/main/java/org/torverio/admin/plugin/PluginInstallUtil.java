/*
 * Installs a plugin from a jar file by running its initializer classes against a JDBC binder.
 * installPlugin first walks every jar entry. It loads each class through this class's own loader
 * and runs those whose direct superclass is InitializerBase. It then appends the jar to that
 * loader through addURL and loads one more initializer, named from the jar file name. Each
 * initializer gets setJdbcBinder, then initDb, then registMenus, in that order. Failures are
 * logged at SEVERE and never thrown to the caller.
 */
package org.torverio.admin.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torverio.IInitializer;
import org.torverio.InitializerBase;
import org.torverio.datawrapper.IJdbcBinder;
import org.torverio.datawrapper.Jdbc;

/**
 * このユーチリティーはプラグインを直接インストールするためのものである。
 * プラグインは実行後にWEBアプリケーションからアクセスしてインストールすることも可能である。
 */
public class PluginInstallUtil {
    private static final String UPLOAD_FOLDER = "/WEB-INF/lib/";
    /**
     * The simple class name appended to the package derived from the jar file name to find the
     * second-phase initializer.
     */
    private static final String INSTALLER_CLASSNAME = "Initializer";
    /**
     * Handed to every initializer this class creates.
     */
    private IJdbcBinder jdbcBinder;

    public PluginInstallUtil(IJdbcBinder jdbcBinder) {
        this.jdbcBinder = jdbcBinder;
    }

    /**
     * Strips the directory, the .jar suffix and everything from the first hyphen. For example,
     * /lib/org.torverio.web-1.0.jar becomes org/torverio/web. A base name that itself contains a
     * hyphen is cut there too.
     */
    private String getResourcePathFromFilePath(String JarPath) {
        String rvalue = null;

        File f = new File(JarPath);
        JarPath = f.getName();
        int offset = JarPath.lastIndexOf(".jar");
        if (offset > -1) {
            JarPath = JarPath.substring(0, offset);
        }
        offset = JarPath.indexOf("-");
        if (offset > -1) {
            JarPath = JarPath.substring(0, offset);
        }
        JarPath = JarPath.replace('.', '/');
        rvalue = JarPath;
        return rvalue;
    }

    private String getInstallerClassName(String resourcePath) {
        String rvalue;
        // For example, org/torverio/web becomes org.torverio.web.Initializer.
        rvalue = resourcePath.replace('/', '.');
        rvalue = rvalue + "." + INSTALLER_CLASSNAME;
        return rvalue;
    }

    public void installPlugin(Jdbc jdbc, String JarPath) {
        // Try-with-resources closes the jar on every path. A class that cannot be created here
        // aborts the remaining entries and the second phase, since the exception is caught only
        // outside the loop.
        try (JarFile jarFile = new JarFile(JarPath)) {
            Enumeration<JarEntry> jarEnum = jarFile.entries();
            while (jarEnum.hasMoreElements()) {
                JarEntry jarEntry = jarEnum.nextElement();
                if (isInstallerClass(jarEntry)) {
                    String cname = getClassName(jarEntry.getName());
                    // This first pass runs before addClassPath, so an entry resolves only if this
                    // class's loader can already see it.
                    Class c = Class.forName(cname);
                    IInitializer ibase = (IInitializer) c.newInstance();
                    ibase.setJdbcBinder(this.jdbcBinder);
                    ibase.initDb();
                    ibase.registMenus();
                }
            }
            // Then the jar is added to the class path and the installer named after the jar file
            // runs. The org.torverio.web prefix is mapped to org.torverio, giving
            // org.torverio.Initializer.
            addClassPath(JarPath);
            String resourceName = getResourcePathFromFilePath(JarPath);
            String installerClass = getInstallerClassName(resourceName);
            installerClass = installerClass.replace("org.torverio.web", "org.torverio");
            // The same loader that addClassPath just extended. The cast requires it to be a
            // URLClassLoader.
            ClassLoader cl = (URLClassLoader) this.getClass().getClassLoader();
            Class cls = cl.loadClass(installerClass);
            IInitializer pinstaller = (IInitializer) cls.newInstance();
            pinstaller.setJdbcBinder(this.jdbcBinder);
            pinstaller.initDb();
            pinstaller.registMenus();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            Logger.getLogger(PluginInstallUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            Logger.getLogger(PluginInstallUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PluginInstallUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Appends the jar to this class's loader at runtime by calling URLClassLoader.addURL
     * reflectively. Errors are only logged, so installPlugin continues and the following loadClass
     * may then fail.
     */
    private void addClassPath(String path) {
        try {
            ClassLoader cl = (URLClassLoader) this.getClass().getClassLoader();
            @SuppressWarnings("unchecked")
            Class loaderClass = URLClassLoader.class;
            Method method = loaderClass.getDeclaredMethod("addURL", URL.class);
            // The accessibility override is needed because addURL is protected.
            method.setAccessible(true);
            method.invoke(cl, new File(path).toURI().toURL());
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | MalformedURLException ex) {
            Logger.getLogger(PluginInstallUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * インストールクラスか否かをJar のEntryから判定する。
     * @param jarEntry
     * @return
     */
    private boolean isInstallerClass(JarEntry jarEntry) {
        // Directories and non-class resources are rejected before any class loading is attempted.
        if (jarEntry.isDirectory() || !jarEntry.getName().endsWith(".class")) {
            return false;
        } else {
            try {
                String cname = getClassName(jarEntry.getName());
                // Class.forName with one argument also runs the class's static initializers, for
                // every class entry examined. An unresolvable class is logged and counted as not
                // an installer.
                Class c = Class.forName(cname);
                return extendsInitializerBase(c);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(PluginInstallUtil.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
    }

    /**
     * Jar のファイルパスをクラス名に変換する。
     * @param jarPath
     * @return
     */
    private String getClassName(String jarPath) {
        // For example, org/torverio/admin/plugin/Initializer.class becomes
        // org.torverio.admin.plugin.Initializer. Every ".class" occurrence is removed, not only the
        // suffix.
        String rvalue = jarPath.replace("/", ".");
        rvalue = rvalue.replace(".class", "");
        return rvalue;
    }

    /**
     * スーパークラスにInitializerBaseが居るかどうかで判定する。
     * @param clazz
     * @return
     */
    private boolean extendsInitializerBase(Class clazz) {
        // Only the direct superclass is checked. A class extending a subclass of InitializerBase
        // does not match. Interfaces and Object have a null superclass and yield false.
        boolean rvalue = false;
        Class sclass = clazz.getSuperclass();
        if (sclass == null) {
            rvalue = false;
        } else if (sclass.getCanonicalName().equals(InitializerBase.class.getCanonicalName())) {
            rvalue = true;
        }
        return rvalue;
    }
}
