/*
 * Declares an empty class whose behavior comes entirely from DevelopmentApplication.
 */
package org.torverio.plugin.timecard;

import org.torverio.admin.plugin.DevelopmentApplication;

public class PluginBoot extends DevelopmentApplication
{

}
