/*
 * Checks the admin mail settings screen against two local GreenMail SMTP servers, which are
 * started once for the class. The tests run in the fixed order set by @Order and share one
 * database, so each test starts from whatever the earlier ones saved. openMailSettings reaches the
 * screen by menu, and fill sets every form field so that it points at a given port with the shared
 * sender and password. Saved values are read back in two ways: through the models of a freshly
 * opened form, and through a MailSetting bound to the test database.
 */
package org.torverio.plugin.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.mail.internet.MimeMessage;

import org.apache.wicket.util.tester.FormTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.torverio.WebAppTest;
import org.torverio.admin.Admin;
import org.torverio.index.Index;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Admin → email: the mail settings are saved and shown again, and the test button sends to the
 * SMTP server the form names (two GreenMail servers on free ports of localhost).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MailSettingEditorTest extends WebAppTest {

    /**
     * SENDER is both the login set on each server and the address the form sends from, and the
     * test mail arrives addressed to it.
     */
    static final String SENDER = "torverio@localhost";
    static GreenMail first;
    static GreenMail second;

    @BeforeAll
    static void startSmtpServers() throws Exception {
        // Each server asks for its own free port, so the second test can tell from the message
        // counts which server received the mail.
        first = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        second = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        for (GreenMail server : new GreenMail[]{first, second}) {
            // The login must be set before start, and the form's password "mailpw" has to match
            // it.
            server.setUser(SENDER, "mailpw");
            server.start();
        }
        // The application is installed and signed in only after both servers are listening.
        install();
        signIn(ADMIN, ADMIN_PASSWORD);
    }

    @AfterAll
    static void stopSmtpServers() {
        // Stopping both servers in @AfterAll frees their ports once the last ordered test has
        // finished.
        first.stop();
        second.stop();
    }

    static void openMailSettings() {
        tester.startPage(Index.class);
        clickMenu("管理");
        clickMenu("メール機能");
        tester.assertRenderedPage(Admin.class);
        tester.assertComponent("section", MailSettingEditor.class);
    }

    static FormTester fill(int port) {
        FormTester form = tester.newFormTester("section:mailSettingForm");
        form.setValue("txtSmtpServer", "127.0.0.1");
        form.setValue("txtPortNumber", String.valueOf(port));
        form.setValue("txtTimeout", "5000");
        // STARTTLS is off because both servers use GreenMail's plain SMTP setup.
        form.setValue("chkUseSTARTTLS", false);
        form.setValue("txtDomain", "example.com");
        form.setValue("txtMailAddressForSend", SENDER);
        form.setValue("txtPassword", "mailpw");
        return form;
    }

    @Test
    @Order(1)
    void theSettingsAreSavedAndShownWhenTheScreenIsOpenedAgain() {
        openMailSettings();
        fill(first.getSmtp().getPort());
        // Save is an Ajax click, so the info message is checked on that same response.
        tester.executeAjaxEvent("section:mailSettingForm:btnSave", "click");
        tester.assertInfoMessages("更新しました");
        // Reopening the screen builds a new form, so the model values asserted next come from
        // storage and not from the post that was just made.
        openMailSettings();
        tester.assertModelValue("section:mailSettingForm:txtSmtpServer", "127.0.0.1");
        tester.assertModelValue("section:mailSettingForm:txtPortNumber", String.valueOf(first.getSmtp().getPort()));
        tester.assertModelValue("section:mailSettingForm:txtTimeout", "5000");
        tester.assertModelValue("section:mailSettingForm:chkUseSTARTTLS", false);
        tester.assertModelValue("section:mailSettingForm:txtDomain", "example.com");
        tester.assertModelValue("section:mailSettingForm:txtMailAddressForSend", SENDER);
        // The password is checked in storage through a MailSetting that reads the test database,
        // rather than on the form.
        MailSetting saved = new MailSetting();
        saved.setJdbcSupplier(WebAppTest::jdbc);
        assertEquals("mailpw", saved.getParameter(Constants.PASSWORD));
    }

    @Test
    @Order(2)
    void theTestMailGoesToTheServerInTheFormEvenAfterThePortChanged() throws Exception {
        openMailSettings();
        fill(first.getSmtp().getPort());
        // The test button sends with the form's current values: test 1 saved the first port, and
        // here the second port is filled in without saving, yet the mail still reaches second
        // while first's count stays at 1.
        tester.executeAjaxEvent("section:mailSettingForm:btnTestSend", "click");
        assertEquals(1, first.getReceivedMessages().length);
        MimeMessage mail = first.getReceivedMessages()[0];
        assertEquals(SENDER, mail.getAllRecipients()[0].toString());
        assertEquals("メール送信のテストです。", mail.getSubject());

        fill(second.getSmtp().getPort());
        tester.executeAjaxEvent("section:mailSettingForm:btnTestSend", "click");
        assertEquals(1, second.getReceivedMessages().length);
        assertEquals(1, first.getReceivedMessages().length);
    }

    @Test
    @Order(3)
    void aTestMailThatCannotBeSentShowsAnError() throws Exception {
        openMailSettings();
        // A freshly chosen free port has no server listening on it, so sending fails and the error
        // message is shown.
        fill(freePort());
        tester.executeAjaxEvent("section:mailSettingForm:btnTestSend", "click");
        tester.assertErrorMessages("メールを送信できませんでした。設定を確認してください。");
    }

    @Test
    @Order(4)
    void anEmptyDomainIsSavedWithTheSettingsAfterIt() {
        openMailSettings();
        // setValue returns the FormTester, which lets the calls chain; an empty domain is saved
        // together with a new sender address.
        fill(first.getSmtp().getPort()).setValue("txtDomain", "").setValue("txtMailAddressForSend", "other@localhost");
        tester.executeAjaxEvent("section:mailSettingForm:btnSave", "click");
        tester.assertInfoMessages("更新しました");
        MailSetting saved = new MailSetting();
        saved.setJdbcSupplier(WebAppTest::jdbc);
        // The empty domain reads back as an empty string, and the sender saved alongside it is
        // stored as well.
        assertEquals("", saved.getParameter(Constants.DOMAIN));
        assertEquals("other@localhost", saved.getParameter(Constants.SYSTEM_MAIL_SENDER));
    }
}
