/*
 * Detects which servlet container hosts the application and wraps it in a subclass whose reload
 * restarts the deployment. createEnvironment builds the object and fills in the root path and
 * server info before returning it. Subclasses read the root path through getContextRootPath.
 */
package org.torverio.zzdeplicated.server;

import javax.servlet.ServletContext;

import org.apache.wicket.markup.html.WebPage;
import org.torverio.TorverioApplication;

public abstract class AppServer {

    public static final int SERVER_TYPE_TOMCAT = 1;
    public static final int SERVER_TYPE_GLASSFISH = 2;
    public static final int SERVER_TYPE_JETTY = 3;
    private String serverInfo;
    private String rootPath;
    private String baseUrl;

    /**
     * Picks the subclass from the servlet container's server info and sets its root path. Any
     * server whose info names neither Tomcat nor GlassFish gets Unknown. TorverioApplication.get()
     * needs a current application.
     */
    public static AppServer createEnvironment(String contextRootPath) {

        AppServer rvalue = new Unknown();

        ServletContext sc = TorverioApplication.get().getServletContext();
        String serverInfo = sc.getServerInfo();

        // The two checks are separate rather than else-if, so info naming both servers ends as
        // Glassfish because that check runs second.
        if (serverInfo.contains("Tomcat")) {
            rvalue = new Tomcat();
        }
        if (serverInfo.contains("GlassFish")) {
            rvalue = new Glassfish();
        }

        // Set before returning because Glassfish builds its marker file name from this path.
        rvalue.setContextRootPath(contextRootPath);
        rvalue.setServerInfo(serverInfo);

        return rvalue;

    }

    private void setUrl(String url) {
        this.baseUrl = url;
    }

    private void setContextRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    protected String getContextRootPath() {
        return this.rootPath;
    }

    private void setServerInfo(String info) {
        this.serverInfo = info;
    }

    public String getServerInfo() {
        return this.serverInfo;
    }

    public abstract void reload(WebPage page);
}
