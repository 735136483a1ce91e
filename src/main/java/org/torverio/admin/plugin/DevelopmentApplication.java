/*
 * Installs the plugin jar bundled with the web application during startup. After the base
 * initialization, it scans the WEB-INF/lib directory for the jar whose name contains
 * org.torverio.web. It then hands that jar to PluginInstallUtil, passing this application as the
 * JDBC binder.
 */
package org.torverio.admin.plugin;

import java.io.File;

import org.torverio.TorverioApplication;

public class DevelopmentApplication extends TorverioApplication {
    @Override
    public void init() {
        super.init();
        // ここにプラグインインストールユーチリティを起動する。
        PluginInstallUtil pluginInstallUtil = new PluginInstallUtil(this);
        String path = this.getBaseJarPath();
        // An empty path means no jar in WEB-INF/lib has org.torverio.web in its name, so nothing is
        // installed.
        if (path.length() > 0) {
            pluginInstallUtil.installPlugin(this.getJdbc(), path);
        }
    }

    /**
     * Returns the absolute path of the first matching file that listFiles yields, or an empty
     * string when nothing matches. Because listFiles guarantees no order, the pick is arbitrary
     * when several names match.
     */
    private String getBaseJarPath() {
        String path = this.getRealPath("/WEB-INF/lib");
        File f = new File(path);
        File files[] = f.listFiles();
        String rvalue = "";
        for (File file: files) {
            if (file.getName().contains("org.torverio.web")) {
                rvalue = file.getAbsolutePath();
                break;
            }
        }
        return rvalue;
    }
}
