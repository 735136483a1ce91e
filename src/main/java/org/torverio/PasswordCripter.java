/*
 * Turns a user id and password into a hex string by hashing their concatenation with MD5, logging
 * any error and returning an empty string when hashing fails.
 */
package org.torverio;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import org.torverio.installer.Installer;

public class PasswordCripter {

    public static String get(String userId, String password) {
        // Stays empty if either exception is caught, so callers get "" rather than null.
        String rvalue = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            String msgsrc = userId + password;
            byte[] array = msgsrc.getBytes("UTF-8");
            md5.update(array);
            byte[] bdigest = md5.digest();
            // MD5 yields 16 bytes, which print as 32 uppercase hex characters.
            rvalue = DatatypeConverter.printHexBinary(bdigest);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Installer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(PasswordCripter.class.getName()).log(Level.SEVERE, null, ex);
        }
        return rvalue;
    }
}
