/*
 * Sets up the mail plugin: initDb creates or alters the MailSetting table, mergeInitialData seeds
 * its key/value settings, and registMenus registers the "email" menu that opens MailSettingEditor.
 */
package org.torverio.plugin.mail;

import org.torverio.InitializerBase;
import org.torverio.admin.Admin;

public class Initializer extends InitializerBase {

    @Override
    public String getVersion() {
        return "0.0.0";
    }

    @Override
    public void initDb() {
        MailSetting msetting = new MailSetting();
        msetting.alterOrCreateTable(this);
    }

    @Override
    public void mergeInitialData() {
        MailSetting msetting = new MailSetting();
        // Gives the table this initializer as its JDBC supplier before any merge runs; initDb
        // instead passes it to alterOrCreateTable.
        msetting.setJdbcSupplier(this);
        // Each merge stores one pair in the reused Key and Value columns. All values are strings:
        // MailSettingEditor parses PORT and DEFAULT_TIMEOUT with Integer.valueOf and USE_STARTTLS
        // with Boolean.valueOf.
        msetting.merge(msetting.Key.setValue("SMTP_SERVER"), msetting.Value.setValue("mail.server.url"));
        msetting.merge(msetting.Key.setValue("PORT"), msetting.Value.setValue("587"));
        msetting.merge(msetting.Key.setValue("DEFAULT_TIMEOUT"), msetting.Value.setValue("60000"));
        msetting.merge(msetting.Key.setValue("USE_STARTTLS"), msetting.Value.setValue("true"));
        msetting.merge(msetting.Key.setValue("SYSTEM_MAIL_SENDER"), msetting.Value.setValue("torverio@mail.server.host"));
        msetting.merge(msetting.Key.setValue("DOMAIN"), msetting.Value.setValue("my.domain"));
        msetting.merge(msetting.Key.setValue("PASSWORD"), msetting.Value.setValue("mypassword"));
    }

    @Override
    public void removeDb() {
    }

    @Override
    public void registMenus() {
        registMenu("email", "メール機能", 200, "subMenu", Admin.class, 2, 1, Admin.class, MailSettingEditor.class, false);
    }

    @Override
    public void removeMenus() {
    }
}
