/*
 * Admin page for managing plugins, open to the SYSTEM and ADMIN roles. It registers three sub-menu
 * entries: back to Admin, upload (which shows PluginInstallView), and the plugin list.
 */
package org.torverio.admin.plugin;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.admin.Admin;

/**
 * Wicket refuses to create this page for users who hold neither role.
 */
@AuthorizeInstantiation({"SYSTEM","ADMIN"})
public class PluginManager extends TorverioPage{
	public PluginManager(final PageParameters parameters) {
		super(parameters);
	}

	@Override
	public void registMenus() {
		registMenu("000_PluginManagertoAdmin", "管理に戻る", 0, "subMenu", getClass(), 2, 1, Admin.class, null);
		registMenu("001_UploadPlugin", "アップロード", 100, "subMenu", getClass(), 2, 1, getClass(), PluginInstallView.class);
		registMenu("002_ListPlugin", "プラグイン一覧", 100, "subMenu", getClass(), 2, 1, getClass(), null);
	}

	@Override
	public String getPageTitle() {
		return getSentence("PLUGIN_MANAGER");
	}
}
