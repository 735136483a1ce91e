package org.torverio.datawrapper;

/**
 * Raised when a sentence cannot be built or run against the database.
 */
public class TorverioDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public TorverioDatabaseException(String message) {
        super(message);
    }

    public TorverioDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
