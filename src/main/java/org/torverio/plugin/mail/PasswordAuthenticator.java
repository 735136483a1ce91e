/*
 * JavaMail authenticator that returns the user and password given at construction whenever the
 * mail server asks for credentials.
 */
package org.torverio.plugin.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the SMTP server with a fixed user and password.
 */
public class PasswordAuthenticator extends Authenticator {

    private final String user;
    private final String password;

    public PasswordAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new PasswordAuthentication is built from the stored fields on each request.
        return new PasswordAuthentication(user, password);
    }
}
