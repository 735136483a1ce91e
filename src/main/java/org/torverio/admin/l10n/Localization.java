/*
 * Admin page that groups the localization tools as sub-menus. It registers a link back to the
 * Admin page, upload and download entries that target this same page with a null last argument,
 * and an edit entry whose last argument is the EditTranslation section class.
 */
package org.torverio.admin.l10n;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.torverio.TorverioPage;
import org.torverio.admin.Admin;

public class Localization extends TorverioPage {

    public Localization(PageParameters parameters) {
        super(parameters);
    }

    @Override
    public String getPageTitle() {
        return getSentence("LOCALIZATION");
    }

    @Override
    public void registMenus() {
        registMenu("localizationToAdmin", "管理に戻る", 0, "subMenu", getClass(), 2, 1, Admin.class, null);
        registMenu("uploadTranslation", "UPLOAD_TRANSLATION", 100, "subMenu", getClass(), 2, 1, getClass(), null);
        registMenu("downloadTranslation", "DOWNLOAD_TRANSLATION", 100, "subMenu", getClass(), 2, 1, getClass(), null);
        registMenu("editTranslation", "EDIT_TRANSLATION", 100, "subMenu", getClass(), 2, 1, getClass(), EditTranslation.class);
    }

}
