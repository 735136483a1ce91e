/*
 * Setup hook for the plugin core. initDb creates or alters the Plugin table, the other lifecycle
 * methods do nothing, and the version is "0.0.0".
 */
package org.torverio.admin.plugin;

import org.torverio.InitializerBase;
import org.torverio.admin.plugin.data.Plugin;

/**
 * プラグイン基幹機能
 */
public class Initializer extends InitializerBase{

	@Override
	public String getVersion() {
		return "0.0.0";
	}

	@Override
	public void initDb() {
		Plugin plugin = new Plugin();
		plugin.alterOrCreateTable(this);
	}

	@Override
	public void mergeInitialData() {
		
	}

	@Override
	public void removeDb() {
		
	}

	@Override
	public void registMenus() {
	}
	@Override
	public void removeMenus() {
	}
}
