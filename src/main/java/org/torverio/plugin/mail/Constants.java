/*
 * String keys for the mail settings: SMTP server, port, timeout, STARTTLS, sender address, domain
 * and password. Each value equals its own constant name.
 */
package org.torverio.plugin.mail;

public class Constants {
    public final static String SMTP_SERVER = "SMTP_SERVER";
    public final static String PORT = "PORT";
    public final static String DEFAULT_TIMEOUT = "DEFAULT_TIMEOUT";
    public final static String USE_STARTTLS = "USE_STARTTLS";
    public final static String SYSTEM_MAIL_SENDER = "SYSTEM_MAIL_SENDER";
    public final static String DOMAIN="DOMAIN";
    public final static String PASSWORD="PASSWORD";
}
