/*
 * Builds and sends one e-mail through JavaMail. Setters collect mail.* entries in a Properties
 * object, and createSession turns them and the credentials into a Session. setFrom then creates
 * the MimeMessage on that session, and setSubject and setTo write into it, while setText and
 * addFile append parts to a multipart. sendMessage puts the multipart on the message and sends it.
 * The order matters: createSession before setFrom, and setFrom before any method that uses
 * message. Each failure is logged and swallowed, so the chain keeps going.
 */
package org.torverio.plugin.mail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.torverio.datawrapper.IJdbcSupplier;

public class MailSender {

    /**
     * Stays null until setFrom runs, so setSubject, setTo, printMessage and sendMessage all need
     * setFrom first.
     */
    private MimeMessage message;
    private MimeBodyPart messageText;
    /**
     * Holds the text part and any attachments in the order they were added; this is placed on the
     * message only in sendMessage.
     */
    private Multipart contents;
    /**
     * Collects mail.* entries from the setters and is handed to Session.getInstance in
     * createSession.
     */
    private Properties properties;
    private Session session;
    
    public MailSender(){
        properties=new Properties();
        messageText=new MimeBodyPart();
        contents = new MimeMultipart();
    }

    public MailSender setAuthenticate(boolean authmode) {
        properties.setProperty("mail.smtp.auth", String.valueOf(authmode));
        return this;
    }

    public MailSender setDebugMode(boolean debugMode) {
        properties.setProperty("mail.debug", String.valueOf(debugMode));
        // Sets both the general and the SMTP-specific debug keys to the same "true" or "false".
        properties.setProperty("mail.smtp.debug", String.valueOf(debugMode));
        return this;
    }

    public MailSender setFrom(String from) {
        try {
            // Builds the message on the current session, which is null if createSession has not
            // run. Calling setFrom again replaces the message and loses any subject or recipient
            // set on the old one.
            message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            // The Sender header gets the same address as From.
            message.setSender(new InternetAddress(from));
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }

    public MailSender setMessageId(String user, String host) {
        // Only stores mail.user and mail.host in the properties; no header is set here.
        properties.setProperty("mail.user", user);
        properties.setProperty("mail.host", host);
        return this;
    }

    public MailSender setSMTPServer(String hostUrl, int port) {
        properties.setProperty("mail.smtp.host", hostUrl);
        properties.setProperty("mail.smtp.port", String.valueOf(port));
        return this;
    }

    public MailSender setStartTls(boolean startTls) {
        // Only true writes the key. Passing false leaves an earlier true in place.
        if(startTls)
            properties.setProperty("mail.smtp.starttls.enable", "true");
        return this;
    }

    public MailSender setSubject(String subject) {
        try {
            message.setSubject(subject);
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }

    public MailSender setText(String text) {
        try {
            // Encodes the text in the ISO-2022-JP charset, then appends the shared text part to
            // contents.
            messageText.setText(text,"ISO-2022-JP");
            contents.addBodyPart(messageText);
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }

    public MailSender setTimeout(int timeout) {
        properties.setProperty("mail.smtp.connectiontimeout", String.valueOf(timeout));
        // The same value, in milliseconds, limits both connecting and reading.
        properties.setProperty("mail.smtp.timeout", String.valueOf(timeout));
        return this;
    }

    public MailSender setTo(String to) {
        try {
            // setRecipient replaces any earlier To address, so only the latest one is kept.
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
        return this;
    }

    public MailSender createSession(String user, String password) {
        PasswordAuthenticator auth =new PasswordAuthenticator(user,password);
        // Session.getInstance builds a new session each time. A message already created by setFrom
        // keeps the session it was made with.
        session = Session.getInstance(properties,auth);
        return this;
    }

    public void printMessage() {
        try {
            message.writeTo(System.out);
        } catch (IOException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Contents are attached only at send time, so parts added after setText are included. A send
     * failure is logged and false is returned.
     */
    public boolean sendMessage() {
        try {
            message.setContent(contents);
            // Transport.send saves changes to the message and connects with the session it was
            // built on, so the host, port, timeouts and authenticator all come from createSession.
            Transport.send(message);
        } catch (MessagingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    public void addFile(String filePath){
        try {
            // FileDataSource does not read the file here. The file is opened when the message is
            // written, so a bad path fails during sendMessage.
            FileDataSource source = new FileDataSource(filePath);
            MimeBodyPart mbp=new MimeBodyPart();
            mbp.setDataHandler(new DataHandler(source));
            // encodeWord MIME-encodes the file name so that non-ASCII names survive in the header.
            mbp.setFileName(MimeUtility.encodeWord(source.getName()));
            contents.addBodyPart(mbp);
        } catch (MessagingException | UnsupportedEncodingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    public void loadSmtpSetting(IJdbcSupplier supplier){
        MailSetting setting = new MailSetting();
        setting.setJdbcSupplier(supplier);
        
    }

}
