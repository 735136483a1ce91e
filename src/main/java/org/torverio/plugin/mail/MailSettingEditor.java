/*
 * Shows the mail plugin's SMTP settings in a Wicket form, saves them, and can send a test message
 * with them. drawContent loads each setting from MailSetting into a field's model. The Save button
 * writes every field back as a key/value merge. The Test button builds a MailSender from the
 * current field values and sends to the sender address itself. Both buttons submit by Ajax and
 * report through the feedback panel, which is re-rendered in the response. drawContent must run
 * before either handler, because it creates mailSetting and the fields they read.
 */
package org.torverio.plugin.mail;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class MailSettingEditor extends TorverioSection {

    /**
     * Created once in drawContent and reused by btnSaveClicked for all of its merges.
     */
    private MailSetting mailSetting;
    private Form mailSettingForm;
    private Label labelSmtpServer;
    private TextField txtSmtpServer;
    private TextField txtPortNumber;
    private TextField txtTimeout;
    private CheckBox chkUseSTARTTLS;
    private TextField txtDomain;
    private TextField txtMailAddressForSend;
    private PasswordTextField txtPassword;
    private FeedbackPanel feedbackPanel;
    private AjaxButton btnTestSend;
    private AjaxButton btnSave;

    public MailSettingEditor(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        mailSetting = new MailSetting();
        // The page serves as the JDBC source for the getParameter reads below and the later
        // merges.
        mailSetting.setJdbcSupplier(page);

        mailSettingForm = new Form("mailSettingForm");
        txtSmtpServer = new TextField("txtSmtpServer", Model.of(mailSetting.getParameter("SMTP_SERVER")));
        // A field submitted empty stores an empty string rather than null, which the toString
        // calls in both handlers rely on.
        mailSettingForm.add(txtSmtpServer.setConvertEmptyInputStringToNull(false));
        txtPortNumber = new TextField("txtPortNumber", Model.of(mailSetting.getParameter("PORT")));
        mailSettingForm.add(txtPortNumber.setConvertEmptyInputStringToNull(false));
        txtTimeout = new TextField("txtTimeout", Model.of(mailSetting.getParameter("DEFAULT_TIMEOUT")));
        mailSettingForm.add(txtTimeout.setConvertEmptyInputStringToNull(false));
        String useStartTlsParam = mailSetting.getParameter("USE_STARTTLS");
        // Boolean.valueOf yields true only for "true", ignoring case; any other text, or null,
        // leaves the box unchecked.
        Boolean useStartTLS = Boolean.valueOf(useStartTlsParam);
        chkUseSTARTTLS = new CheckBox("chkUseSTARTTLS", Model.of(useStartTLS));
        mailSettingForm.add(chkUseSTARTTLS);
        txtDomain = new TextField("txtDomain", Model.of(mailSetting.getParameter("DOMAIN")));
        mailSettingForm.add(txtDomain.setConvertEmptyInputStringToNull(false));
        txtMailAddressForSend = new TextField("txtMailAddressForSend", Model.of(mailSetting.getParameter("SYSTEM_MAIL_SENDER")));
        mailSettingForm.add(txtMailAddressForSend.setConvertEmptyInputStringToNull(false));
        txtPassword = new PasswordTextField("txtPassword", Model.of(mailSetting.getParameter("PASSWORD")));
        txtPassword.setDefaultModelObject(Model.of(mailSetting.getParameter("PASSWORD")));
        mailSettingForm.add(txtPassword);

        add(mailSettingForm);
        feedbackPanel = new FeedbackPanel("feedback");
        // Needed so the handlers can re-render just this panel with art.add.
        feedbackPanel.setOutputMarkupId(true);
        mailSettingForm.add(feedbackPanel);

        // Because the button submits the form, the field models already hold the typed values when
        // onSubmit calls the handler.
        btnTestSend = new AjaxButton("btnTestSend") {
            @Override
            protected void onSubmit(AjaxRequestTarget art, Form form) {
                onTestSendClicked(art);
            }
        };
        mailSettingForm.add(btnTestSend);
        btnSave = new AjaxButton("btnSave") {
            @Override
            protected void onSubmit(AjaxRequestTarget art, Form form) {
                btnSaveClicked(art);
            }
        };
        mailSettingForm.add(btnSave);
    }

    /**
     * Reuses the single Key and Value columns for all seven settings, so each block must set both
     * values and merge before the next block overwrites them. The checkbox's Boolean becomes
     * "true" or "false", which drawContent parses back.
     */
    public void btnSaveClicked(AjaxRequestTarget art) {
        mailSetting.Key.setValue("SMTP_SERVER");
        mailSetting.Value.setValue(txtSmtpServer.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("PORT");
        mailSetting.Value.setValue(txtPortNumber.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("USE_STARTTLS");
        mailSetting.Value.setValue(chkUseSTARTTLS.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("DEFAULT_TIMEOUT");
        mailSetting.Value.setValue(txtTimeout.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("DOMAIN");
        mailSetting.Value.setValue(txtDomain.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("SYSTEM_MAIL_SENDER");
        mailSetting.Value.setValue(txtMailAddressForSend.getModelObject().toString());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        mailSetting.Key.setValue("PASSWORD");
        mailSetting.Value.setValue(txtPassword.getModelObject());
        mailSetting.merge(mailSetting.Key, mailSetting.Value);

        // Runs after all seven merges, so the message shows once per save.
        feedbackPanel.info(getSentence("更新しました"));
        art.add(feedbackPanel);
    }

    public void onTestSendClicked(AjaxRequestTarget art) {
        // Integer.valueOf accepts text such as "587" but throws NumberFormatException for "" or
        // "587a", and neither call catches it here.
        int port = Integer.valueOf(txtPortNumber.getModelObject().toString());
        int timeout = Integer.valueOf(txtTimeout.getModelObject().toString());
        MailSender sender = new MailSender();
        sender.setSMTPServer(txtSmtpServer.getModelObject().toString(), port)
                .setStartTls(chkUseSTARTTLS.getModelObject())
                .setAuthenticate(true)
                .setTimeout(timeout);
        sender.setMessageId(txtMailAddressForSend.getModelObject().toString(), txtDomain.getModelObject().toString())
                .setDebugMode(true);
        // The login account is the sender address plus the password field, the same address used
        // for From and To below.
        sender.createSession(txtMailAddressForSend.getModelObject().toString(), txtPassword.getModelObject());
        String subject = getSentence("メール送信のテストです。");
        String text = getSentence("このメッセージを受け取ることができていれば、設定はうまく行っています。");
        // The test mail goes from the sender address to itself, so success is confirmed by
        // checking that mailbox.
        sender.setFrom(txtMailAddressForSend.getModelObject().toString()).
                setTo(txtMailAddressForSend.getModelObject().toString());
        sender.setSubject(subject);
        sender.setText(text);
        // sendMessage signals failure by returning false, which shows the error message instead of
        // the info message.
        if (sender.sendMessage())
            feedbackPanel.info(getSentence("メールを送信用アドレスに送りましたので、受信できていればテスト成功です。"));
        else
            feedbackPanel.error(getSentence("メールを送信できませんでした。設定を確認してください。"));
        art.add(feedbackPanel);
    }

    @Override
    public String getTitle() {
        // Like every message on this page, the title text goes through getSentence.
        return getSentence("メール設定");
    }
}
