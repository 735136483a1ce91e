/*
 * Defines the time-card page, which only the four listed roles may open. Its constructor registers
 * the plugin's name, package and version through Plugin.merge.
 */
package org.torverio.plugin.timecard;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.admin.plugin.data.Plugin;

@AuthorizeInstantiation({"SYSTEM", "ADMIN", "MANAGEMENT_USER", "USER"})
public class TimeCardManager extends TorverioPage {
	private Plugin plugin = new Plugin();
	
	public TimeCardManager(PageParameters parameters) {
		super(parameters);
		// The page is set as the plugin's JDBC supplier before merge is called.
		plugin.setJdbcSupplier(this);
		plugin.merge(
				plugin.PluginName.setValue("TimeCard"),
				plugin.PluginPackage.setValue(this.getClass().getPackage().getName()),
				plugin.PluginVersion.setValue("0.0.0")
				);
	}

	@Override
	public String getPageTitle() {
		return getSentence("タイムカード");
	}

	@Override
	public void registMenus() {
	}

}
