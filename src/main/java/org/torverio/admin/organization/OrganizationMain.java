/*
 * Wicket page that hosts the company and section administration screens; it registers its submenu
 * entries and supplies its localized page title.
 */
package org.torverio.admin.organization;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.admin.Admin;
import org.torverio.index.Index;

public class OrganizationMain extends TorverioPage{


    public OrganizationMain(final PageParameters parameters) {
        super(parameters);
    }

    @Override
    public void registMenus() {
        // The first two entries point to other page classes and pass null as the last argument,
        // while the six entries below target this page's own class and each pass one section class
        // as the last argument.
        registMenu("000_toTop","トップに戻る",100,"subMenu",getClass(),2,1,Index.class,null);
        registMenu("001_toAdmin","管理に戻る",100,"subMenu",getClass(),4,1,Admin.class,null);
        registMenu("002_toCompanyNew","企業登録",100,"subMenu",getClass(),2,1,getClass(),CompanyNew.class);
        registMenu("003_toCompanyEdit","企業情報の編集",100,"subMenu",getClass(),3,1,getClass(),CompanyEdit.class);
        registMenu("004_toOrganizationMember","企業の所属メンバー",100,"subMenu",getClass(),3,1,getClass(),OrganizationUserLinkEdit.class);
        registMenu("005_toSectionNew","部署の登録",100,"subMenu",getClass(),3,1,getClass(),SectionNew.class);
        registMenu("006_toSectionEdit","部署の編集",100,"subMenu",getClass(),3,1,getClass(),SectionEdit.class);
        registMenu("007_toEditOrganizationBizHour","部署の営業時間",100,"subMenu",getClass(),3,1,getClass(),OrganizationBusinessTimeEditor.class);

    }

    @Override
    public String getPageTitle() {
        return getSentence("会社と部署の管理");
    }
    
    
    
    
}
