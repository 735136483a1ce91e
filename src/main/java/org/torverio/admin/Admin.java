/*
 * Wicket administration page that only the SYSTEM, ADMIN and MANAGEMENT_USER roles may
 * instantiate. registMenus keeps the inherited menus and then adds this page's submenu entries,
 * each pointing at a target page and, for two of them, a section class.
 */
package org.torverio.admin;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.admin.l10n.Localization;
import org.torverio.admin.organization.OrganizationMain;
import org.torverio.admin.plugin.PluginInstallView;
import org.torverio.admin.plugin.PluginManager;
import org.torverio.index.Index;

@AuthorizeInstantiation({"SYSTEM", "ADMIN", "MANAGEMENT_USER"})
public class Admin extends TorverioPage {

    public Admin(PageParameters parameters) {
        super(parameters);
    }

    @Override
    public String getPageTitle() {
        return getSentence("管理");
    }

    // Arguments run: key, caption, weight, holder id, page class, auth level, allowUpper, target,
    // section. Top and organization use auth level 3, the others 2.
    @Override
    public void registMenus() {
        super.registMenus(); 
        
        //必ずsuper.registMenusを呼び出し終わったタイミングで書く
        registMenu("adminToTop", "トップに戻る", 0, "subMenu", getClass(), 3, 1, Index.class, null);
        registMenu("organization", "会社情報と部署の管理", 100, "subMenu",getClass(), 3, 1, OrganizationMain.class, null);
        registMenu("pluginManage", "プラグイン管理", 200, "subMenu",getClass(), 2, 1, PluginManager.class, PluginInstallView.class);
        registMenu("localize", "言語", 200, "subMenu",getClass(), 2, 1, Localization.class, null);
        
        // Here the target is this Admin page itself, and DataBaseAdmin is the section shown inside
        // it.
        registMenu("dbAdmin", "データ管理", 200, "subMenu",getClass(), 2
                , 1, this.getClass(), DataBaseAdmin.class );
        
    }
    
}
